/*
 * Button that draws its own flat background, a one-pixel top stripe and two centred text lines
 * (title and subtitle) in place of the standard look. Hovering lightens both fills, and an outline
 * is added when m_93696_ holds. The short constructor supplies the wardrobe title and subtitle.
 */
package ru.soldavik.cerberus.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class WardrobeButton extends Button {
    private final String title;
    private final String subtitle;

    WardrobeButton(int x, int y, int width, OnPress press) {
        this(x, y, width, "Гардероб", "Сменить скин", press);
    }

    WardrobeButton(int x, int y, int width, String title, String subtitle, OnPress press) {
        // The height of 36 is fixed here and repeated in m_87963_, so a change in one place needs
        // the same change in the other.
        super(x, y, width, 36, Component.m_237113_(title), press, f_252438_);
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int x = m_252754_();
        int y = m_252907_();
        int width = m_5711_();
        boolean hovered = m_198029_();
        graphics.m_280509_(x, y, x + width, y + 36, hovered ? 0xFF353239 : 0xFF29272D);
        graphics.m_280509_(x, y, x + width, y + 1, hovered ? 0xFFE3C0B3 : 0xFF49424A);
        if (m_93696_()) graphics.m_280637_(x, y, width, 36, 0xFFE9D7C7);
        Font font = Minecraft.m_91087_().f_91062_;
        graphics.m_280137_(font, title, x + width / 2, y + 6, 0xFFF4E9E1);
        graphics.m_280137_(font, subtitle, x + width / 2, y + 21, 0xFFB9ADB6);
    }
}
