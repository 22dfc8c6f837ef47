// Stand-in for Minecraft's ClientboundLoginPacket (host class, not rebuilt): the player enters the world;
// it also carries the server's Forge channels and their versions, which Forge's handshake would negotiate.
package net.minecraft.network.protocol.game;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(Map<String, String> channels) implements Packet<ClientGamePacketListener> {
    public ClientboundLoginPacket(FriendlyByteBuf buffer) {
        this(read(buffer));
    }

    private static Map<String, String> read(FriendlyByteBuf buffer) {
        Map<String, String> channels = new HashMap<>();
        for (int count = buffer.m_130242_(); count > 0; count--) channels.put(buffer.m_130277_(), buffer.m_130277_());
        return channels;
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(channels.size());
        channels.forEach((name, version) -> buffer.m_130070_(name).m_130070_(version));
    }

    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handleLogin(this); }
}
