// Stand-in for Minecraft's ItemStack (host class, not rebuilt): only the empty stack is held here.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    public boolean m_41619_() { return true; }
    public Item m_41720_() { return new Item(); }
    public UseAnim m_41780_() { return UseAnim.NONE; }
}
