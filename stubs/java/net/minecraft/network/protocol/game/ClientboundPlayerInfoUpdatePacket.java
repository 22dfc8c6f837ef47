// Stand-in for Minecraft's player list packets (host classes, not rebuilt): a player joined (added) or left.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(GameProfile profile, boolean added) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoUpdatePacket(FriendlyByteBuf buffer) {
        this(new GameProfile(buffer.m_130259_(), buffer.m_130136_(16)), buffer.readBoolean());
    }

    @Override public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130077_(profile.getId()).m_130072_(profile.getName(), 16).writeBoolean(added); }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handlePlayerInfo(this); }
}
