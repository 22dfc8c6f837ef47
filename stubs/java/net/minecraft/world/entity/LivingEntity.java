// Stand-in for Minecraft's LivingEntity (host class, not rebuilt): alive and awake, holding what the console gives it.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;

    protected LivingEntity(UUID uuid, Level level) {
        super(uuid, level);
    }

    public boolean m_21224_() { return false; }
    public boolean m_5803_() { return false; }
    public boolean m_6117_() { return false; }
    public ItemStack m_21211_() { return ItemStack.EMPTY; }
    public ItemStack m_21205_() { return mainHand; }
    public void hold(ItemStack stack) { mainHand = stack; }
}
