// Stand-in for Mojang's RenderSystem (host class, not rebuilt): blending through OpenGL once a
// context was made current by the launcher.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static volatile boolean initialized;

    private RenderSystem() {
    }

    public static void initRenderer() { initialized = true; }

    public static boolean isInitialized() { return initialized; }

    public static void enableBlend() { if (initialized) GL11.glEnable(GL11.GL_BLEND); }

    public static void defaultBlendFunc() { if (initialized) GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA); }

    public static void disableBlend() { if (initialized) GL11.glDisable(GL11.GL_BLEND); }
}
