// Stand-in for Minecraft's ClientboundLoginDisconnectPacket (host class, not rebuilt): the login was refused.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginDisconnectPacket(Component reason) implements Packet<ClientLoginPacketListener> {
    public ClientboundLoginDisconnectPacket(FriendlyByteBuf buffer) {
        this(Component.m_237113_(buffer.m_130277_()));
    }

    /**
     * The reason goes as plain text; Minecraft sends component JSON.
     */
    @Override public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130070_(reason.getString()); }
    @Override public void m_5797_(ClientLoginPacketListener listener) { listener.handleDisconnect(this); }
}
