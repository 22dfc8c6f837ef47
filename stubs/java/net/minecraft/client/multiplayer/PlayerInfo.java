// Stand-in for Minecraft's PlayerInfo (host class, not rebuilt): a player list entry with the default skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() { return profile; }

    public ResourceLocation m_105337_() { return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"); }

    public String m_105336_() { return "default"; }
}
