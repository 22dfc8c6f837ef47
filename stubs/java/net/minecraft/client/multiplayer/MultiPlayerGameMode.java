// Stand-in for Minecraft's MultiPlayerGameMode (host class, not rebuilt): no block is being broken.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    public boolean m_105296_() { return false; }
}
