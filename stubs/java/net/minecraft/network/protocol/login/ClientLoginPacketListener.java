// Stand-in for Minecraft's ClientLoginPacketListener (host class, not rebuilt).
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ClientLoginPacketListener extends PacketListener {
    void m_7254_(ClientboundCustomQueryPacket packet);

    void handleGameProfile(ClientboundGameProfilePacket packet);

    void handleDisconnect(ClientboundLoginDisconnectPacket packet);
}
