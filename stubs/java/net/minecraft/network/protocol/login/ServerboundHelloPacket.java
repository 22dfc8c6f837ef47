// Stand-in for Minecraft's ServerboundHelloPacket (host class, not rebuilt): the player's name and id.
package net.minecraft.network.protocol.login;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundHelloPacket(String name, UUID profileId) implements Packet<ServerLoginPacketListener> {
    public ServerboundHelloPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(16), buffer.m_130259_());
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130072_(name, 16).m_130077_(profileId); }
    @Override public void m_5797_(ServerLoginPacketListener listener) { listener.handleHello(this); }
}
