// Stand-in for Minecraft's ConfirmLinkScreen (host class, not rebuilt): open, copy or cancel a link.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;

    public ConfirmLinkScreen(Callback callback, String url, boolean trusted) {
        // The trusted flag is ignored; the real screen adds a warning line when it is false.
        super(callback, Component.m_237113_("Вы хотите открыть эту ссылку?"), Component.m_237113_(url));
        this.url = url;
    }

    @Override
    protected void m_7856_() {
        m_142416_(new Button(f_96543_ / 2 - 153, f_96544_ / 6 + 96, 100, 20, Component.m_237113_("Открыть"), button -> callback.accept(true), Button.f_252438_) { });
        m_142416_(new Button(f_96543_ / 2 - 50, f_96544_ / 6 + 96, 100, 20, Component.m_237113_("Копировать"), button -> {
            f_96541_.f_91068_.m_90911_(url);
            callback.accept(false);
        }, Button.f_252438_) { });
        m_142416_(new Button(f_96543_ / 2 + 53, f_96544_ / 6 + 96, 100, 20, Component.m_237113_("Отмена"), button -> callback.accept(false), Button.f_252438_) { });
    }
}
