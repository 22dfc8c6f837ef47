// Stand-in for Minecraft's ClientIntentionPacket (host class, not rebuilt): the first packet of a connection.
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientIntentionPacket(String m_179802_, int m_179803_, ConnectionProtocol m_134735_) implements Packet<ServerHandshakePacketListener> {
    public ClientIntentionPacket(FriendlyByteBuf buffer) {
        // Sends the protocol's ordinal, not Minecraft's id, and no leading protocol version.
        this(buffer.m_130136_(255), buffer.m_130242_(), ConnectionProtocol.values()[buffer.m_130242_()]);
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130072_(m_179802_, 255).m_130130_(m_179803_).m_130130_(m_134735_.ordinal()); }
    @Override public void m_5797_(ServerHandshakePacketListener listener) { listener.handleIntention(this); }
}
