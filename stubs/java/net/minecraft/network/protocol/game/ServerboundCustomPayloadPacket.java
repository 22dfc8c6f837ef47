// Stand-in for Minecraft's ServerboundCustomPayloadPacket (host class, not rebuilt): a payload on a play channel.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.resources.ResourceLocation;

public record ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) implements Packet<ServerGamePacketListener> {
    public ServerboundCustomPayloadPacket(FriendlyByteBuf buffer) {
        // Accepts payloads up to 1048576 bytes; Minecraft caps serverbound ones at 32767.
        this(ResourceLocation.parse(buffer.m_130277_()), ClientboundCustomQueryPacket.rest(buffer));
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130070_(identifier.toString());
        buffer.unwrap().writeBytes(data.unwrap(), data.readerIndex(), data.readableBytes());
    }

    @Override public void m_5797_(ServerGamePacketListener listener) { listener.handleCustomPayload(this); }
}
