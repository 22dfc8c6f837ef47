// Stand-in for Minecraft's ConnectionProtocol (host class, not rebuilt).
package net.minecraft.network;

public enum ConnectionProtocol { HANDSHAKING, PLAY, STATUS, LOGIN }
