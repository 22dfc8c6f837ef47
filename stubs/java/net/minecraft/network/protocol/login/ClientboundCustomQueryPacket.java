// Stand-in for Minecraft's ClientboundCustomQueryPacket (host class, not rebuilt): a login query on a channel.
package net.minecraft.network.protocol.login;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomQueryPacket(int m_134755_, ResourceLocation m_179811_, FriendlyByteBuf m_179812_) implements Packet<ClientLoginPacketListener> {
    public ClientboundCustomQueryPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), ResourceLocation.parse(buffer.m_130277_()), rest(buffer));
    }

    /** The rest of the buffer as a payload of its own. */
    public static FriendlyByteBuf rest(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > 1048576) throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(m_134755_).m_130070_(m_179811_.toString());
        buffer.unwrap().writeBytes(m_179812_.unwrap(), m_179812_.readerIndex(), m_179812_.readableBytes());
    }

    @Override public void m_5797_(ClientLoginPacketListener listener) { listener.m_7254_(this); }
}
