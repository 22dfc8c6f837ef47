// Stand-in for Minecraft's ServerHandshakePacketListener (host class, not rebuilt).
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.PacketListener;

public interface ServerHandshakePacketListener extends PacketListener {
    void handleIntention(ClientIntentionPacket packet);
}
