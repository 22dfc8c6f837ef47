// Stand-in for Minecraft's PauseScreen (host class, not rebuilt): back to the game, or disconnect.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237113_("Меню игры"));
    }

    @Override
    protected void m_7856_() {
        m_142416_(new Button(f_96543_ / 2 - 102, f_96544_ / 4 + 24, 204, 20, Component.m_237113_("Вернуться к игре"),
                button -> f_96541_.m_91152_(null), Button.f_252438_) { });
        m_142416_(new Button(f_96543_ / 2 - 102, f_96544_ / 4 + 120, 204, 20, Component.m_237113_("Отключиться"),
                button -> {
                    // As in Minecraft, leaving is done on the client thread at once, not when the channel reports it closed.
                    var listener = f_96541_.m_91403_();
                    listener.m_104910_().m_129507_(Component.m_237113_("Вы отключились от сервера"));
                    listener.m_7026_(Component.m_237113_("Вы отключились от сервера"));
                }, Button.f_252438_) { });
    }
}
