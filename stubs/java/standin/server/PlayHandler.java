// Part of the stand-in game server (a game's server, not rebuilt): a player in the world; Forge channel
// payloads go to the registered channel.
package standin.server;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

record PlayHandler(GameServer server, ServerPlayer player) implements ServerGamePacketListener {
    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        var channel = NetworkRegistry.channel(packet.identifier());
        if (channel != null) channel.handle(player.connection(), packet.data(), NetworkDirection.PLAY_TO_SERVER, player);
    }

    @Override
    public void m_7026_(Component reason) {
        server.execute(() -> server.leave(player));
    }
}
