// Stand-in for Minecraft's ClientboundDisconnectPacket (host class, not rebuilt): the server ends the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientGamePacketListener> {
    public ClientboundDisconnectPacket(FriendlyByteBuf buffer) {
        this(Component.m_237113_(buffer.m_130277_()));
    }

    /**
     * The reason goes as plain text; Minecraft sends component JSON.
     */
    @Override public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130070_(reason.getString()); }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handleDisconnect(this); }
}
