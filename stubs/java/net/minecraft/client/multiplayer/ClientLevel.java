// Stand-in for Minecraft's ClientLevel (host class, not rebuilt): the world as the client sees it.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public List<AbstractClientPlayer> m_6907_() { return players; }
}
