// Stand-in for Minecraft's frame and packet codecs (host classes, not rebuilt): a four-byte length frame,
// then a VarInt packet id and the packet's own fields. No real Minecraft protocol is kept.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

public final class PacketCodec extends MessageToMessageCodec<ByteBuf, Packet<?>> {
    /**
     * Ids are indexes into this one list, shared by every protocol and direction, whereas
     * Minecraft numbers packets per protocol and direction.
     */
    private static final List<Class<?>> TYPES = List.of(ClientIntentionPacket.class, ServerboundHelloPacket.class,
            ClientboundCustomQueryPacket.class, ServerboundCustomQueryPacket.class, ClientboundGameProfilePacket.class,
            ClientboundLoginDisconnectPacket.class, ClientboundLoginPacket.class, ClientboundCustomPayloadPacket.class,
            ServerboundCustomPayloadPacket.class, ClientboundPlayerInfoUpdatePacket.class, ClientboundDisconnectPacket.class);
    private static final List<Function<FriendlyByteBuf, Packet<?>>> READERS = List.of(ClientIntentionPacket::new, ServerboundHelloPacket::new,
            ClientboundCustomQueryPacket::new, ServerboundCustomQueryPacket::new, ClientboundGameProfilePacket::new,
            ClientboundLoginDisconnectPacket::new, ClientboundLoginPacket::new, ClientboundCustomPayloadPacket::new,
            ServerboundCustomPayloadPacket::new, ClientboundPlayerInfoUpdatePacket::new, ClientboundDisconnectPacket::new);

    /** Adds the codecs and the connection after whatever the pipeline already holds. */
    public static void install(ChannelPipeline pipeline, Connection connection) {
        // A single handler named codec works both ways here, where Minecraft's pipeline has
        // separate decoder and encoder handlers.
        pipeline.addLast("splitter", new LengthFieldBasedFrameDecoder(2 * 1048576, 0, 4, 0, 4))
                .addLast("prepender", new LengthFieldPrepender(4))
                .addLast("codec", new PacketCodec())
                .addLast("packet_handler", connection);
    }

    @Override
    protected void encode(ChannelHandlerContext context, Packet<?> packet, List<Object> out) {
        ByteBuf buffer = context.alloc().buffer();
        FriendlyByteBuf friendly = new FriendlyByteBuf(buffer).m_130130_(TYPES.indexOf(packet.getClass()));
        packet.m_5779_(friendly);
        out.add(buffer);
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> out) {
        FriendlyByteBuf friendly = new FriendlyByteBuf(buffer);
        Packet<?> packet = READERS.get(friendly.m_130242_()).apply(friendly);
        if (friendly.isReadable()) throw new IllegalArgumentException("Packet " + packet.getClass().getSimpleName() + " was larger than expected");
        out.add(packet);
    }
}
