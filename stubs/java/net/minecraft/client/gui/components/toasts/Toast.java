// Stand-in for Minecraft's Toast (host class, not rebuilt).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility m_7172_(GuiGraphics graphics, ToastComponent component, long visibleTime);

    default int m_7828_() { return 160; }
}
