// Stand-in for Minecraft's ClientPacketListener (host class, not rebuilt): the client in a world;
// Forge channel payloads are handled on the network thread, the rest on the client thread.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile profile;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile profile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.profile = profile;
    }

    public Connection m_104910_() { return connection; }

    public PlayerInfo m_104949_(UUID id) { return players.get(id); }

    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        if (!NetworkRegistry.acceptServer(connection, packet.channels())) {
            connection.m_129507_(Component.m_237113_("Каналы сервера несовместимы с модами клиента"));
            return;
        }
        minecraft.execute(() -> {
            level = new ClientLevel();
            LocalPlayer player = new LocalPlayer(level, profile);
            players.put(profile.getId(), new PlayerInfo(profile));
            level.m_6907_().add(player);
            minecraft.joinWorld(this, level, player);
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
        });
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        SimpleChannel channel = NetworkRegistry.channel(packet.identifier());
        if (channel != null) channel.handle(connection, packet.data(), NetworkDirection.PLAY_TO_CLIENT, null);
    }

    @Override
    public void handlePlayerInfo(ClientboundPlayerInfoUpdatePacket packet) {
        minecraft.execute(() -> {
            UUID id = packet.profile().getId();
            if (level == null || id.equals(profile.getId())) return;
            level.m_6907_().removeIf(player -> player.m_20148_().equals(id));
            players.remove(id);
            // A remote player entity is made together with its list entry in this stub, while in
            // Minecraft the info packet only updates the player list and a player entity arrives
            // by its own spawn packet.
            if (packet.added()) {
                players.put(id, new PlayerInfo(packet.profile()));
                level.m_6907_().add(new RemotePlayer(level, packet.profile()));
            }
        });
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        connection.m_129507_(packet.reason());
    }

    @Override
    public void m_7026_(Component reason) {
        minecraft.execute(() -> {
            if (minecraft.m_91403_() != this) return;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(connection));
            minecraft.joinWorld(null, null, null);
            // The screen behind this one is always a new server list over a new title screen here,
            // while Minecraft returns to the screen the connection was started from when it has
            // one.
            minecraft.m_91152_(new DisconnectedScreen(new JoinMultiplayerScreen(new TitleScreen()), Component.m_237113_("Соединение потеряно"), reason));
        });
    }
}
