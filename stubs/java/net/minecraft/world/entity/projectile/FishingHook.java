// Stand-in for Minecraft's FishingHook (host class, not rebuilt).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    public FishingHook(Level level) {
        super(UUID.randomUUID(), level);
    }
}
