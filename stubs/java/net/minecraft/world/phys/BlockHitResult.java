// Stand-in for Minecraft's BlockHitResult (host class, not rebuilt).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos position;

    public BlockHitResult(BlockPos position) { this.position = position; }

    public BlockPos m_82425_() { return position; }
}
