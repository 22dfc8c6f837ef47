// Stand-in for Minecraft's ItemStack (host class, not rebuilt).
package net.minecraft.world.item;

public record ItemStack(Item m_41720_) {
    public static final ItemStack EMPTY = new ItemStack(null);

    public boolean m_41619_() { return m_41720_ == null; }
    public UseAnim m_41780_() { return UseAnim.NONE; }
}
