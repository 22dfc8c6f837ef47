// Stand-in for Minecraft's Connection (host class, not rebuilt): the packet handler at the end of a
// Netty pipeline, handing packets to its listener and sending through doSendPacket (m_243087_).
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel f_129468_;
    private final PacketFlow f_129466_;
    private volatile PacketListener listener;
    private volatile Component disconnectedReason;

    private static NioEventLoopGroup clientGroup;

    public Connection(PacketFlow receiving) {
        this.f_129466_ = receiving;
    }

    /** Connects a client to the server at that address and returns its connection. */
    public static Connection m_178300_(InetSocketAddress address) {
        synchronized (Connection.class) {
            if (clientGroup == null) clientGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true));
        }
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        new Bootstrap().group(clientGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel channel) {
                PacketCodec.install(channel.pipeline(), connection);
            }
        }).connect(address).syncUninterruptibly();
        return connection;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.f_129468_ = context.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        PacketListener current = listener;
        // The listener hears of the close at once on the network thread in this stub, while
        // Minecraft's Connection reports the disconnection from its tick.
        if (current != null) current.m_7026_(disconnectedReason != null ? disconnectedReason : Component.m_237113_("Соединение закрыто"));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        if (disconnectedReason == null) disconnectedReason = Component.m_237113_("Соединение потеряно: " + cause);
        context.close();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        PacketListener current = listener;
        if (current != null && f_129468_.isOpen()) ((Packet) packet).m_5797_(current);
    }

    public void m_129505_(PacketListener listener) {
        this.listener = listener;
    }

    public Channel channel() {
        return f_129468_;
    }

    public boolean m_129536_() {
        return f_129468_ != null && f_129468_.isOpen();
    }

    public void m_129507_(Component reason) {
        if (m_129536_()) {
            disconnectedReason = reason;
            f_129468_.close().awaitUninterruptibly();
        }
    }

    public void m_129512_(Packet<?> packet) {
        // A packet sent while the channel is unset or closed is dropped here, while Minecraft
        // queues it and sends it once the channel is connected.
        if (m_129536_()) m_243087_(packet, null, ConnectionProtocol.PLAY, ConnectionProtocol.PLAY);
    }

    /**
     * The send listener and both protocols are ignored in this stub, while Minecraft switches the
     * channel's protocol when they differ and passes the listener on to the write.
     */
    private void m_243087_(Packet<?> packet, PacketSendListener sendListener, ConnectionProtocol protocol, ConnectionProtocol current) {
        f_129468_.writeAndFlush(packet);
    }

    public void m_129541_() {
        f_129468_.config().setAutoRead(false);
    }
}
