// Stand-in for Minecraft's DynamicTexture (host class, not rebuilt): a texture from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    @Override
    protected NativeImage image() { return pixels; }

    @Override
    public void close() {
        pixels.close();
        super.close();
    }
}
