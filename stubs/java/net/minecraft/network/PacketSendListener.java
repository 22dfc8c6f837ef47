// Stand-in for Minecraft's PacketSendListener (host class, not rebuilt).
package net.minecraft.network;

public interface PacketSendListener {
}
