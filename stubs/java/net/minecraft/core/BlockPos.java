// Stand-in for Minecraft's BlockPos (host class, not rebuilt).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
