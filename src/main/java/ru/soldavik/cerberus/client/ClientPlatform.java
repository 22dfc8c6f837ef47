/*
 * Client start-up hook: installs the client skin handlers on the skin network, then starts
 * presence tracking.
 */
package ru.soldavik.cerberus.client;

import ru.soldavik.cerberus.Platform;
import ru.soldavik.cerberus.network.SkinNetwork;

public final class ClientPlatform implements Platform {
    @Override
    public void initialize() {
        SkinNetwork.installHandlers(new ClientSkinHandlers());
        ClientPresence.initialize();
    }
}
