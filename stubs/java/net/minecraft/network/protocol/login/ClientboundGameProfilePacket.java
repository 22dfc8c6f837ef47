// Stand-in for Minecraft's ClientboundGameProfilePacket (host class, not rebuilt): the login succeeded.
package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundGameProfilePacket(GameProfile profile) implements Packet<ClientLoginPacketListener> {
    public ClientboundGameProfilePacket(FriendlyByteBuf buffer) {
        this(new GameProfile(buffer.m_130259_(), buffer.m_130136_(16)));
    }

    /**
     * Unlike Minecraft's packet, profile properties are neither written nor read.
     */
    @Override public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130077_(profile.getId()).m_130072_(profile.getName(), 16); }
    @Override public void m_5797_(ClientLoginPacketListener listener) { listener.handleGameProfile(this); }
}
