// Stand-in for Minecraft's KeyMapping (host class, not rebuilt).
package net.minecraft.client;

public class KeyMapping {
    private boolean down;

    public boolean m_90857_() { return down; }

    public void m_7249_(boolean value) { down = value; }
}
