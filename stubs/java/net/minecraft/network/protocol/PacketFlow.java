// Stand-in for Minecraft's PacketFlow (host class, not rebuilt).
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
