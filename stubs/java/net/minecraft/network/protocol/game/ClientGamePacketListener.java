// Stand-in for Minecraft's ClientGamePacketListener (host class, not rebuilt).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Only four of Minecraft's many game handlers.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handlePlayerInfo(ClientboundPlayerInfoUpdatePacket packet);

    void handleDisconnect(ClientboundDisconnectPacket packet);
}
