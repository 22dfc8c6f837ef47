// Stand-in for Minecraft's Checkbox (host class, not rebuilt): a click toggles it.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;
    private final boolean showLabel;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected, boolean showLabel) {
        super(x, y, width, height, message);
        this.selected = selected;
        this.showLabel = showLabel;
    }

    public void m_5691_() { selected = !selected; }

    public boolean m_93840_() { return selected; }

    @Override
    public void m_5716_(double mouseX, double mouseY) { m_5691_(); }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Shows the state as a text prefix where the real checkbox draws a textured box.
        if (showLabel) graphics.m_280056_(Minecraft.m_91087_().f_91062_, (selected ? "[x] " : "[ ] ") + m_6035_().getString(), m_252754_(), m_252907_(), 0xE0E0E0, false);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
