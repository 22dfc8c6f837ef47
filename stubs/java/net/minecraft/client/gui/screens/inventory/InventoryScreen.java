// Stand-in for Minecraft's InventoryScreen (host class, not rebuilt): drawing an entity names the
// skin it would be drawn with, and asks whether its name tag is shown.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public class InventoryScreen extends Screen {
    public InventoryScreen() {
        super(Component.m_237113_("Инвентарь"));
    }

    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        graphics.m_280163_(player.m_108560_(), x, y, 0, 0, 64, 64, 64, 64);
        Minecraft minecraft = Minecraft.m_91087_();
        graphics.m_280056_(minecraft.f_91062_, "[модель " + player.m_108564_() + ", скин " + player.m_108560_() + "]", x, y, 0xFFFFFF, false);
        if (MinecraftForge.EVENT_BUS.post(new RenderNameTagEvent(player)).getResult() != Event.Result.DENY)
            graphics.m_280056_(minecraft.f_91062_, player.m_36316_().getName(), x, y - scale, 0xFFFFFF, false);
    }
}
