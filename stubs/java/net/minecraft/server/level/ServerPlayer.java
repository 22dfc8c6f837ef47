// Stand-in for Minecraft's ServerPlayer (host class, not rebuilt): a player on the stand-in server,
// with its connection and the server thread that runs queued work.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.Executor;

import net.minecraft.network.Connection;

public class ServerPlayer {
    private final GameProfile profile;
    private final Connection connection;
    private final Executor server;

    public ServerPlayer(GameProfile profile, Connection connection, Executor server) {
        this.profile = profile;
        this.connection = connection;
        this.server = server;
    }

    public GameProfile m_36316_() { return profile; }
    public Connection connection() { return connection; }
    public Executor server() { return server; }
}
