// Stand-in for Minecraft's LivingEntity (host class, not rebuilt): health and the items in hand.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    private ItemStack mainHand = ItemStack.EMPTY;
    private boolean using;

    protected LivingEntity(UUID uuid, Level level) {
        super(uuid, level);
    }

    public boolean m_21224_() { return health <= 0; }
    public boolean m_5803_() { return false; }
    public boolean m_6117_() { return using; }
    public ItemStack m_21211_() { return using ? mainHand : ItemStack.EMPTY; }
    public ItemStack m_21205_() { return mainHand; }
    public void hold(ItemStack stack, boolean use) { mainHand = stack; using = use; }
    public void m_21153_(float value) { health = value; }
}
