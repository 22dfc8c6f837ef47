// Stand-in for Minecraft's EditBox (host class, not rebuilt): a value typed while focused, shown through its formatter.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, start) -> FormattedCharSequence.m_13714_(text, Style.f_131099_);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public String m_94155_() { return value; }
    public void m_94199_(int length) { maxLength = length; m_94144_(value); }
    public void m_94182_(boolean value) { bordered = value; }
    public void m_94202_(int color) { textColor = color; }
    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> value) { formatter = value; }
    public void m_94120_() { }

    /** What the box shows: the value through its formatter. */
    public String shown() { return formatter.apply(value, 0).text(); }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!m_93696_() || !f_93623_ || character < ' ') return false;
        // Appends at the end only; the real EditBox inserts at the cursor, replaces a selection
        // and refuses characters chat does not allow.
        if (value.length() < maxLength) value += character;
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Only backspace (259) works here; the real box also handles delete, arrows and the copy,
        // cut and paste shortcuts.
        if (!m_93696_() || key != 259 || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280649_(font, formatter.apply(value, 0), m_252754_(), m_252907_(), textColor, bordered);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
