// Stand-in for Minecraft's UseAnim (host class, not rebuilt).
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK }
