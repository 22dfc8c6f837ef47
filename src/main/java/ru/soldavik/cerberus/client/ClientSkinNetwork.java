/*
 * Gates incoming skin packets on the client. Asset and result packets are acted on only when they
 * arrived on the connection currently held by the packet listener and that connection passes the
 * transport checks. Accepted assets go to ClientSkins and results to an open SkinScreen.
 */
package ru.soldavik.cerberus.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

import ru.soldavik.cerberus.network.SkinNetwork;
import ru.soldavik.cerberus.transport.CerberusTransport;

public final class ClientSkinNetwork {
    private ClientSkinNetwork() {
    }

    /**
     * The identity comparison with the current listener's connection drops work queued from an
     * earlier connection; m_129536_, a non-null server id and trustedTls must also all hold.
     */
    private static boolean trusted(Connection connection) {
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        return listener != null
                && listener.m_104910_() == connection
                && connection.m_129536_()
                && CerberusTransport.serverId(connection.channel()) != null
                && CerberusTransport.trustedTls(connection.channel());
    }

    public static boolean available() {
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        return listener != null && trusted(listener.m_104910_())
                && SkinNetwork.present(listener.m_104910_());
    }

    public static void asset(Connection connection, SkinNetwork.Asset packet) {
        if (!trusted(connection)) {
            return;
        }
        // Only IllegalArgumentException is swallowed; the IllegalStateException ClientSkins throws
        // off the client thread still reaches the caller.
        try {
            // An empty PNG means removal; any other length goes through the ClientSkins checks.
            if (packet.png().length == 0) {
                ClientSkins.clear(packet.player());
            } else {
                ClientSkins.accept(packet.player(), packet.model(), packet.digest(), packet.png());
            }
        } catch (IllegalArgumentException ignored) {
            // Rejected assets are ignored.
        }
    }

    public static void result(Connection connection, SkinNetwork.Result packet) {
        if (!trusted(connection)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Results arriving while no SkinScreen is open are dropped.
        if (minecraft.f_91080_ instanceof SkinScreen screen) {
            screen.result(packet.request(), packet.success(), packet.message());
        }
    }
}
