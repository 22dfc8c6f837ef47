// Stand-in for Minecraft's ServerboundCustomQueryPacket (host class, not rebuilt): the answer to a login query.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundCustomQueryPacket(int transactionId, FriendlyByteBuf data) implements Packet<ServerLoginPacketListener> {
    public ServerboundCustomQueryPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readBoolean() ? ClientboundCustomQueryPacket.rest(buffer) : null);
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(transactionId).writeBoolean(data != null);
        if (data != null) buffer.unwrap().writeBytes(data.unwrap(), data.readerIndex(), data.readableBytes());
    }

    @Override public void m_5797_(ServerLoginPacketListener listener) { listener.handleCustomQueryPacket(this); }
}
