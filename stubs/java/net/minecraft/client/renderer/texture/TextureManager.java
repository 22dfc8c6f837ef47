// Stand-in for Minecraft's TextureManager (host class, not rebuilt): textures by location; binding
// needs the OpenGL context of the client thread.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    public Map<ResourceLocation, AbstractTexture> textures() { return Map.copyOf(textures); }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = textures.put(location, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture removed = textures.remove(location);
        if (removed != null) removed.close();
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }

    public void m_174784_(ResourceLocation location) {
        AbstractTexture texture = m_118506_(location);
        // Nothing is bound before RenderSystem is initialized, and no bind is deferred, while
        // Minecraft queues a bind made off the render thread to run on that thread.
        if (RenderSystem.isInitialized()) texture.bind();
    }
}
