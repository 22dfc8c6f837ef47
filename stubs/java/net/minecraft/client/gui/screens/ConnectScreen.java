// Stand-in for Minecraft's ConnectScreen (host class, not rebuilt): connects on its own thread and
// starts the login; its private connect is the mixin target.
package net.minecraft.client.gui.screens;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private volatile Connection connection;
    private volatile boolean aborted;

    private ConnectScreen(Screen parent) {
        super(Component.m_237113_("Подключение к серверу…"));
        this.parent = parent;
    }

    /**
     * The server data and the quickPlay flag are ignored in this stub, while Minecraft hands the
     * server data on to the login listener.
     */
    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.m_91152_(screen);
        screen.connect(minecraft, address, data);
    }

    private void connect(Minecraft minecraft, ServerAddress address, ServerData data) {
        Thread thread = new Thread(() -> {
            try {
                // The host is resolved with a plain InetAddress lookup in this stub, while
                // Minecraft's ConnectScreen first looks for an SRV record that redirects the host
                // and port.
                InetSocketAddress resolved = new InetSocketAddress(InetAddress.getByName(address.m_171863_()), address.m_171866_());
                if (aborted) return;
                connection = Connection.m_178300_(resolved);
                connection.m_129505_(new ClientHandshakePacketListenerImpl(connection, minecraft, parent));
                connection.m_129512_(new ClientIntentionPacket(address.m_171863_(), address.m_171866_(), ConnectionProtocol.LOGIN));
                connection.m_129512_(new ServerboundHelloPacket(minecraft.m_91094_().m_92546_(), minecraft.m_91094_().m_92548_().getId()));
            } catch (Exception exception) {
                if (aborted) return;
                minecraft.execute(() -> minecraft.m_91152_(new DisconnectedScreen(parent, Component.m_237113_("Не удалось подключиться к серверу"),
                        Component.m_237113_(String.valueOf(exception.getMessage())))));
            }
        }, "Server Connector");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected void m_7856_() {
        m_142416_(new Button(f_96543_ / 2 - 100, f_96544_ / 4 + 132, 200, 20, Component.m_237113_("Отмена"), button -> m_7379_(), Button.f_252438_) { });
    }

    @Override
    public void m_7379_() {
        aborted = true;
        if (connection != null) connection.m_129507_(Component.m_237113_("Подключение отменено"));
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 50, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
