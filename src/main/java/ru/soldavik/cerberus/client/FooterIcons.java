/*
 * Draws two footer icons onto a GuiGraphics: a 40-pixel avatar at a fixed spot, and an 18-pixel
 * Discord icon placed 24 pixels left of a label that is centred in a 75-pixel slot, which callers
 * can shift by offsetX. The first time each loaded texture object is drawn, a full mipmap chain is
 * built for it and the object is remembered in a weakly keyed set. A client resource reload
 * listener empties that set, so textures loaded after a reload get their mipmaps again.
 */
package ru.soldavik.cerberus.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "cerberus", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class FooterIcons {
    private static final ResourceLocation avatarTexture = new ResourceLocation("cerberus", "textures/gui/ryzhik.png"),
            discordIcon = new ResourceLocation("cerberus", "textures/gui/discord.png");
    /**
     * Weak keys let discarded texture objects drop out of the set without explicit removal.
     */
    private static final Set<AbstractTexture> mipmappedTextures = Collections.newSetFromMap(new WeakHashMap<>());

    private FooterIcons() {
    }

    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> mipmappedTextures.clear());
    }

    static void render(GuiGraphics graphics) {
        renderIcons(graphics, 0);
    }

    static void renderIcons(GuiGraphics graphics, int offsetX) {
        drawIcon(graphics, avatarTexture, 12, 318, 40);
        // Centres the label in a 75-pixel slot: if the value measured for "Discord" is 45,
        // discordX = 511 + offsetX + 15 = 526 + offsetX.
        int discordX = 511 + offsetX + (75 - Minecraft.m_91087_().f_91062_.m_92895_("Discord")) / 2;
        drawIcon(graphics, discordIcon, discordX - 24, 327, 18);
    }

    private static void drawIcon(GuiGraphics graphics, ResourceLocation location, int x, int y, int size) {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        manager.m_174784_(location);
        AbstractTexture texture = manager.m_118506_(location);
        // Generate a full mipmap chain once per loaded texture
        if (mipmappedTextures.add(texture)) {
            // The larger side picks the top level: a 64x40 texture gives 31 -
            // numberOfLeadingZeros(64) = 6, so levels 0 to 6 are kept and the last is 1x1.
            int levels = Math.max(1, Math.max(
                    GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
                    GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)));
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 31 - Integer.numberOfLeadingZeros(levels));
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            texture.m_117960_(true, true);
        }
        graphics.m_280163_(location, x, y, 0, 0, size, size, size, size);
    }
}
