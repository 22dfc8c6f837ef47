/*
 * Hooks every packet send on a connection so that, just before a login-intent handshake leaves a
 * connection whose shadowed flow is CLIENTBOUND, ClientTransport installs its client transport on
 * the netty channel. If that installation fails, the handshake is never sent and the channel is
 * closed.
 */
package ru.soldavik.cerberus.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.soldavik.cerberus.client.ClientTransport;

@Mixin(Connection.class)
public abstract class ConnectionTransportMixin {

    @Shadow private Channel f_129468_;
    @Shadow @Final private PacketFlow f_129466_;

    @Inject(method = "doSendPacket", at = @At("HEAD"), cancellable = true)
    private void cerberus$clientTransport(final Packet<?> packet, final PacketSendListener listener,
            final ConnectionProtocol protocol, final ConnectionProtocol newProtocol, final CallbackInfo info) {
        // Three checks must all pass: the flow is CLIENTBOUND, the packet is a
        // ClientIntentionPacket, and its intent is LOGIN. Other intentions and all later packets
        // pass through untouched.
        if (this.f_129466_ == PacketFlow.CLIENTBOUND && packet instanceof ClientIntentionPacket handshake
                && handshake.m_134735_() == ConnectionProtocol.LOGIN) {
            try {
                // The channel is passed with two values read from the handshake packet itself, so
                // the transport is set up for the server named in the handshake.
                ClientTransport.installClientForLogin(this.f_129468_, handshake.m_179802_(), handshake.m_179803_());
            } catch (final Exception exception) {
                // Cancelling first keeps the handshake from being written, and closing the channel
                // ends the attempt. Any exception from installation is treated as fatal for this
                // connection.
                info.cancel();
                this.f_129468_.close();
            }
        }
    }
}
