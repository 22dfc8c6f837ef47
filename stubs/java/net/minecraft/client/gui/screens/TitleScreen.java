// Stand-in for Minecraft's TitleScreen (host class, not rebuilt): the main menu.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }

    @Override
    protected void m_7856_() {
        // Only the multiplayer button is added in this stub, while Minecraft's title screen also
        // has singleplayer, options and quit buttons, among others.
        m_142416_(new Button(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20, Component.m_237113_("Сетевая игра"),
                button -> f_96541_.m_91152_(new JoinMultiplayerScreen(this)), Button.f_252438_) { });
    }

    @Override
    public void m_7379_() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(f_96547_, "MINECRAFT 1.20.1", f_96543_ / 2, 30, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
