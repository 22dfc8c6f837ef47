// Stand-in for Minecraft's AbstractWidget (host class, not rebuilt): bounds, label, focus and clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Fixed after construction, while the real widget can be moved.
     */
    private final int x;
    private final int y;
    protected final int width;
    protected final int height;
    private Component message;
    public boolean f_93623_ = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    /** Where the last render put this widget's centre in the window, for the launcher's console. */
    public double[] windowCenter;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        windowCenter = graphics.m_280168_().toWindow(x + width / 2.0, y + height / 2.0);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput output);

    protected void m_168802_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.USAGE, Component.m_237113_("Нажми Enter, чтобы выбрать"));
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return width; }
    public int m_93694_() { return height; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component value) { message = value; }
    public boolean m_93696_() { return focused; }
    public void m_93692_(boolean value) { focused = value; }
    public boolean m_198029_() { return isHovered || focused; }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any mouse button counts here; the real widget takes only the left button and also plays
        // the click sound before handling the click.
        if (!f_93623_ || !visible || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    public boolean m_5534_(char character, int modifiers) { return false; }

    public boolean m_7933_(int key, int scanCode, int modifiers) { return false; }
}
