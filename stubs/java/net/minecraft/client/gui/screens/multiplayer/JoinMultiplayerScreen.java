// Stand-in for Minecraft's JoinMultiplayerScreen (host class, not rebuilt): the server list, empty here;
// the launcher's console connects to an address.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.m_237113_("Сетевая игра"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        m_142416_(new Button(f_96543_ / 2 + 80, f_96544_ - 28, 75, 20, Component.m_237113_("Назад"), button -> m_7379_(), Button.f_252438_) { });
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }
}
