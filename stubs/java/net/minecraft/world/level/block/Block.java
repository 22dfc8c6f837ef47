// Stand-in for Minecraft's Block (host class, not rebuilt).
package net.minecraft.world.level.block;

public class Block {
}
