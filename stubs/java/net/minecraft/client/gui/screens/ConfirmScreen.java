// Stand-in for Minecraft's ConfirmScreen (host class, not rebuilt): «Да» or «Нет» answers the callback.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    public interface Callback {
        void accept(boolean confirmed);
    }

    protected final Callback callback;
    private final Component message;

    public ConfirmScreen(Callback callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        m_142416_(new Button(f_96543_ / 2 - 155, f_96544_ / 6 + 96, 150, 20, Component.m_237113_("Да"), button -> callback.accept(true), Button.f_252438_) { });
        m_142416_(new Button(f_96543_ / 2 + 5, f_96544_ / 6 + 96, 150, 20, Component.m_237113_("Нет"), button -> callback.accept(false), Button.f_252438_) { });
    }

    @Override
    public void m_7379_() { callback.accept(false); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        // Each line of the message is drawn at the same height, y 90, while Minecraft's
        // ConfirmScreen wraps the message to the screen width and stacks the lines.
        for (String line : message.getString().split("\n")) graphics.m_280137_(f_96547_, line, f_96543_ / 2, 90, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
