/*
 * Adds a panel of buttons to the pause screen's top-right corner and, once per server, shows a
 * toast pointing to the wardrobe after joining. Login sets a pending flag and logout clears it.
 * The client tick consumes the flag only when the client is ready and no screen is open, then
 * records the server id so the hint is not repeated for that server.
 */
package ru.soldavik.cerberus.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.soldavik.cerberus.transport.CerberusTransport;

@Mod.EventBusSubscriber(modid = "cerberus", value = Dist.CLIENT)
public final class SkinEntryPoints {
    static final int PAUSE_PANEL_WIDTH = 140, PAUSE_PANEL_HEIGHT = 36, PAUSE_PANEL_MARGIN = 8, PAUSE_PANEL_GAP = 4;
    private static final Set<UUID> HINTED = new HashSet<>();
    private static boolean pending;

    private SkinEntryPoints() {
    }

    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post post) {
        if (!(post.getScreen() instanceof PauseScreen screen)) return;
        // The panel hugs the right edge: with a screen width of 480, x = 480 - 140 - 8 = 332, and
        // y starts at the 8-pixel margin.
        int x = pausePanelX(screen.f_96543_), y = PAUSE_PANEL_MARGIN;
        if (ClientSkinNetwork.available()) {
            post.addListener(new WardrobeButton(x, y, PAUSE_PANEL_WIDTH,
                    button -> Minecraft.m_91087_().m_91152_(new SkinScreen(screen))));
            // The second button moves down by 36 + 4 = 40 pixels, to y = 48, only when the
            // wardrobe button was added.
            y += PAUSE_PANEL_HEIGHT + PAUSE_PANEL_GAP;
        }
        post.addListener(new WardrobeButton(x, y, PAUSE_PANEL_WIDTH, "Цербер",
                "Доступ и помощь", button -> Minecraft.m_91087_().m_91152_(new CerberusScreen(screen))));
    }

    static int pausePanelX(int screenWidth) {
        return screenWidth - PAUSE_PANEL_WIDTH - PAUSE_PANEL_MARGIN;
    }

    @SubscribeEvent
    public static void joined(ClientPlayerNetworkEvent.LoggingIn event) {
        pending = true;
    }

    @SubscribeEvent
    public static void left(ClientPlayerNetworkEvent.LoggingOut event) {
        pending = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !pending) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Leaving pending set keeps this check running on later ticks until these conditions hold.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !ClientSkinNetwork.available()) return;
        if (minecraft.f_91080_ != null) return;
        // Cleared before the server check, so each login triggers at most one attempt even if the
        // hint is then skipped.
        pending = false;
        UUID serverId = CerberusTransport.serverId(minecraft.m_91403_().m_104910_().channel());
        // At most 64 distinct server ids are remembered; once the set is full, no further hints
        // are shown, and a repeated id is skipped as well.
        if (HINTED.size() >= 64 || !HINTED.add(serverId)) return;
        minecraft.m_91300_().m_94922_(new WardrobeHint());
    }

    private static final class WardrobeHint implements Toast {
        @Override
        public int m_7828_() {
            return 240;
        }

        @Override
        public Visibility m_7172_(GuiGraphics graphics, ToastComponent component, long visibleTime) {
            Minecraft minecraft = Minecraft.m_91087_();
            // The hint hides once visibleTime exceeds 6500, or earlier when f_91074_ is null or a
            // CerberusPage is open.
            if (minecraft.f_91074_ == null || minecraft.f_91080_ instanceof CerberusPage || visibleTime > 6_500L) {
                return Visibility.HIDE;
            }
            // A 240-by-32 background with a 3-pixel accent strip along its left edge.
            graphics.m_280509_(0, 0, m_7828_(), 32, 0xFF29242D);
            graphics.m_280509_(0, 0, 3, 32, 0xFFBD6670);
            graphics.m_280056_(minecraft.f_91062_, "Подберём новый образ?", 12, 6, 0xFFF4E9E1, false);
            graphics.m_280056_(minecraft.f_91062_, "Esc → Гардероб → Сменить скин", 12, 19, 0xFFBEB0BA, false);
            return Visibility.SHOW;
        }
    }
}
