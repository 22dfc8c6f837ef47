// Stand-in for Minecraft's Item (host class, not rebuilt): a named item and how it is used.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final String name;
    private final UseAnim use;

    public Item(String name, UseAnim use) {
        this.name = name;
        this.use = use;
    }

    public Component m_7626_(ItemStack stack) { return Component.m_237113_(name); }

    public UseAnim use() { return use; }
}
