// Stand-in for Minecraft's SimpleTexture (host class, not rebuilt): a PNG from the assets on the class path.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    private final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    protected NativeImage image() {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        try (InputStream input = SimpleTexture.class.getClassLoader().getResourceAsStream(path)) {
            // A missing asset shows as a blank 16 by 16 texture, as Minecraft shows its missing texture.
            return input == null ? new NativeImage(16, 16) : NativeImage.m_271751_(input.readAllBytes());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
