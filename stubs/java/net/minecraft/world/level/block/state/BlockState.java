// Stand-in for Minecraft's BlockState (host class, not rebuilt): a block and the tags it has.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record BlockState(Set<TagKey<Block>> tags) {
    public static final BlockState AIR = new BlockState(Set.of());

    public boolean m_204336_(TagKey<Block> tag) { return tags.contains(tag); }
}
