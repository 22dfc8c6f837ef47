// Stand-in for Minecraft's ServerboundCustomPayloadPacket (host class, not rebuilt): a payload on a play channel.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) implements Packet<ServerGamePacketListener> {
    public ServerboundCustomPayloadPacket(FriendlyByteBuf buffer) {
        this(ResourceLocation.parse(buffer.m_130277_()), rest(buffer));
    }

    static FriendlyByteBuf rest(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > 1048576) throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130070_(identifier.toString());
        buffer.unwrap().writeBytes(data.unwrap(), data.readerIndex(), data.readableBytes());
    }

    @Override public void m_5797_(ServerGamePacketListener listener) { listener.handleCustomPayload(this); }
}
