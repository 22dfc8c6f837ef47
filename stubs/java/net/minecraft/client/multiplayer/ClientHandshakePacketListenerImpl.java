// Stand-in for Minecraft's ClientHandshakePacketListenerImpl (host class, not rebuilt): the client's
// login. Queries nobody answers get an empty reply, as in vanilla; m_7254_ is the mixin target.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

public class ClientHandshakePacketListenerImpl implements ClientLoginPacketListener {
    private final Connection f_104522_;
    private final Minecraft minecraft;
    private final Screen parent;

    public ClientHandshakePacketListenerImpl(Connection connection, Minecraft minecraft, Screen parent) {
        this.f_104522_ = connection;
        this.minecraft = minecraft;
        this.parent = parent;
    }

    @Override
    public void m_7254_(ClientboundCustomQueryPacket packet) {
        // Every query gets the empty reply in this stub, while under Forge a query on one of its
        // login channels is first handed to its network hooks and answered there.
        f_104522_.m_129512_(new ServerboundCustomQueryPacket(packet.m_134755_(), null));
    }

    @Override
    public void handleGameProfile(ClientboundGameProfilePacket packet) {
        // Only the listener is swapped in this stub, while Minecraft also switches the connection
        // to the play protocol at this point.
        f_104522_.m_129505_(new ClientPacketListener(minecraft, f_104522_, packet.profile()));
    }

    @Override
    public void handleDisconnect(ClientboundLoginDisconnectPacket packet) {
        f_104522_.m_129507_(packet.reason());
    }

    @Override
    public void m_7026_(Component reason) {
        minecraft.execute(() -> minecraft.m_91152_(new DisconnectedScreen(parent, Component.m_237113_("Не удалось подключиться к серверу"), reason)));
    }
}
