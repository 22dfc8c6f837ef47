// Stand-in for Minecraft's ServerLoginPacketListener (host class, not rebuilt).
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ServerLoginPacketListener extends PacketListener {
    void handleHello(ServerboundHelloPacket packet);

    void handleCustomQueryPacket(ServerboundCustomQueryPacket packet);
}
