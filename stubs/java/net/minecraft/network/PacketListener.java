// Stand-in for Minecraft's PacketListener (host class, not rebuilt): told when its connection closes.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    void m_7026_(Component reason);
}
