// Stand-in for Minecraft's GuiGraphics (host class, not rebuilt): no renderer runs here, so drawing keeps
// the texts drawn, for the launcher's console, and binds the textures blitted.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> texts = new ArrayList<>();

    public List<String> texts() { return texts; }

    public PoseStack m_280168_() { return pose; }

    /**
     * Draws nothing, unlike the real GuiGraphics, which fills the rectangle with the colour.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int from, int to) {
    }

    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // Keeps the text in a list instead of rendering it.
        texts.add(text);
        return x + font.m_92895_(text);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /**
     * Only binds the texture; no quad is drawn, unlike the real method.
     */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        Minecraft.m_91087_().m_91097_().m_174784_(texture);
    }
}
