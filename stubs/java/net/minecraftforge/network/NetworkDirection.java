// Stand-in for Forge's NetworkDirection (host class, not rebuilt).
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
