// Stand-in for Minecraft's NarratedElementType (host class, not rebuilt).
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
