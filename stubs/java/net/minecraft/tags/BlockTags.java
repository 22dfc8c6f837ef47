// Stand-in for Minecraft's BlockTags (host class, not rebuilt): the logs tag.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13106_ = new TagKey<>(new ResourceLocation("minecraft", "logs"));

    private BlockTags() {
    }
}
