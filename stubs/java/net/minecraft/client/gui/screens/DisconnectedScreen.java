// Stand-in for Minecraft's DisconnectedScreen (host class, not rebuilt): why the connection ended.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void m_7856_() {
        m_142416_(new Button(f_96543_ / 2 - 100, f_96544_ / 2 + 40, 200, 20, Component.m_237113_("Вернуться в меню"),
                button -> f_96541_.m_91152_(parent), Button.f_252438_) { });
    }

    /**
     * Escape leaves this screen for its parent in this stub, while Minecraft's DisconnectedScreen
     * does not close on Escape.
     */
    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 40, 0xAAAAAA);
        for (String line : reason.getString().split("\n")) graphics.m_280137_(f_96547_, line, f_96543_ / 2, f_96544_ / 2 - 20, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
