// Stand-in for Minecraft's Level (host class, not rebuilt): a world with no blocks placed.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public BlockState m_8055_(BlockPos position) { return BlockState.AIR; }
}
