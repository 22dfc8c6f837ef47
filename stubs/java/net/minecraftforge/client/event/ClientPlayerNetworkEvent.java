// Stand-in for Forge's ClientPlayerNetworkEvent (host class, not rebuilt): joining and leaving a world.
package net.minecraftforge.client.event;

import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

/**
 * Holds only the connection; Forge's also holds player and game mode.
 */
public class ClientPlayerNetworkEvent extends Event {
    private final Connection connection;

    ClientPlayerNetworkEvent(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Connection connection) { super(connection); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(Connection connection) { super(connection); }
    }
}
