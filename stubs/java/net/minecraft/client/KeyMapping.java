// Stand-in for Minecraft's KeyMapping (host class, not rebuilt).
package net.minecraft.client;

public class KeyMapping {
    public boolean m_90857_() { return false; }
}
