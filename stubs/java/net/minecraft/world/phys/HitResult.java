// Stand-in for Minecraft's HitResult (host class, not rebuilt).
package net.minecraft.world.phys;

public abstract class HitResult {
}
