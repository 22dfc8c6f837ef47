/*
 * Client-side SkinNetwork handler: availability and the asset and result packets are delegated to
 * ClientSkinNetwork, while change packets are only marked handled.
 */
package ru.soldavik.cerberus.client;

import net.minecraftforge.network.NetworkEvent;

import ru.soldavik.cerberus.network.SkinNetwork;

public final class ClientSkinHandlers implements SkinNetwork.SideHandlers {
    @Override
    public boolean available() {
        return ClientSkinNetwork.available();
    }

    @Override
    public void change(SkinNetwork.Change packet, NetworkEvent.Context context) {
        // Change packets are ignored on the client.
        context.setPacketHandled(true);
    }

    @Override
    public void asset(SkinNetwork.Asset packet, NetworkEvent.Context context) {
        // Queued because ClientSkins rejects calls off the client thread; the packet's own
        // connection is passed so ClientSkinNetwork can check it against the current one.
        context.enqueueWork(() -> ClientSkinNetwork.asset(context.getNetworkManager(), packet));
        context.setPacketHandled(true);
    }

    @Override
    public void result(SkinNetwork.Result packet, NetworkEvent.Context context) {
        context.enqueueWork(() -> ClientSkinNetwork.result(context.getNetworkManager(), packet));
        context.setPacketHandled(true);
    }
}
