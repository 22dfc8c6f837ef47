/*
 * Remembers, each time a connect screen starts a connection, the endpoint that ClientTransport
 * derives from the target server address and the address string stored in the server data. Both
 * are exposed through LogicalServerIntent, so code holding the screen can cast it to that
 * interface and read what was captured.
 */
package ru.soldavik.cerberus.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.soldavik.cerberus.client.ClientTransport;
import ru.soldavik.cerberus.transport.CerberusTransport;
import ru.soldavik.cerberus.transport.LogicalServerIntent;

@Mixin(ConnectScreen.class)
public abstract class ConnectScreenTransportMixin implements LogicalServerIntent {

    /**
     * Both fields are volatile, so a reader on another thread sees the latest values written by
     * connect. Both stay null until connect has run at least once on this screen.
     */
    @Unique private volatile CerberusTransport.ClientEndpoint cerberus$logicalEndpoint;
    @Unique private volatile String cerberus$address;

    @Inject(method = "connect", at = @At("HEAD"))
    private void cerberus$captureLogicalServer(final Minecraft minecraft, final ServerAddress address,
            final ServerData data, final CallbackInfo info) {
        // This runs at the head of connect, so both values are recorded before any connection work
        // starts. A second connect call overwrites them.
        this.cerberus$logicalEndpoint = ClientTransport.namedClient(address.m_171863_(), address.m_171866_());
        this.cerberus$address = data.f_105363_;
    }

    @Override
    public CerberusTransport.ClientEndpoint cerberus$expectedEndpoint() {
        return this.cerberus$logicalEndpoint;
    }

    @Override
    public String cerberus$originalAddress() {
        return this.cerberus$address;
    }
}
