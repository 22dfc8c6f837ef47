// Stand-in for Minecraft's Packet (host class, not rebuilt): writes itself and calls its listener.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void m_5779_(FriendlyByteBuf buffer);

    void m_5797_(T listener);
}
