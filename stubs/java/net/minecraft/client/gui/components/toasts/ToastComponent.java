// Stand-in for Minecraft's ToastComponent (host class, not rebuilt): shows each toast until it hides.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private record Shown(Toast toast, long since) {
    }

    private final List<Shown> toasts = new ArrayList<>();

    public void m_94922_(Toast toast) { toasts.add(new Shown(toast, System.currentTimeMillis())); }

    public void m_94920_(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        toasts.removeIf(shown -> shown.toast().m_7172_(graphics, this, now - shown.since()) == Toast.Visibility.HIDE);
    }
}
