// Stand-in for Forge's NetworkEvent (host class, not rebuilt): the context a channel handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final Connection connection;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, Connection connection, ServerPlayer sender) {
            this.direction = direction;
            this.connection = connection;
            this.sender = sender;
        }

        /** Runs the work on the client thread, or on the server thread for a packet to the server. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return direction == NetworkDirection.PLAY_TO_CLIENT
                    ? CompletableFuture.runAsync(work, Minecraft.m_91087_()::execute)
                    : CompletableFuture.runAsync(work, sender.server());
        }

        /** Nothing here reads it: every payload is handled once, by its channel. */
        public void setPacketHandled(boolean handled) { }
        public Connection getNetworkManager() { return connection; }
        public ServerPlayer getSender() { return sender; }
    }
}
