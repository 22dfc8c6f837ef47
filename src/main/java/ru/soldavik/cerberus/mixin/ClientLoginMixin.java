/*
 * Lets ClientAccess handle custom query packets during the client login handshake before the
 * game's own handler does. When ClientAccess reports that it handled a query, the game's handling
 * is skipped.
 */
package ru.soldavik.cerberus.mixin;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.soldavik.cerberus.client.ClientAccess;

@Mixin(ClientHandshakePacketListenerImpl.class)
public abstract class ClientLoginMixin {

    @Shadow @Final private Connection f_104522_;

    @Inject(method = "handleCustomQuery", at = @At("HEAD"), cancellable = true)
    private void cerberus$query(final ClientboundCustomQueryPacket packet, final CallbackInfo info) {
        // ClientAccess receives the shadowed connection along with the packet. A true result means
        // it consumed the query, so cancelling stops the original method from answering it. A
        // false result lets the original method run unchanged.
        if (ClientAccess.query(this.f_104522_, packet)) {
            info.cancel();
        }
    }
}
