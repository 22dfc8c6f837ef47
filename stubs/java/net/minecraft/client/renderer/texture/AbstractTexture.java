// Stand-in for Minecraft's AbstractTexture (host class, not rebuilt): an OpenGL texture made on first bind.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    private boolean blur;
    private boolean mipmap;

    /** The image to upload on first bind. */
    protected abstract NativeImage image();

    /**
     * Pixels reach OpenGL only here, so a DynamicTexture is first uploaded on its first bind,
     * while Minecraft's DynamicTexture uploads as soon as it is built.
     */
    public void bind() {
        if (id == -1) {
            NativeImage image = image();
            id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, image.m_84982_(), image.m_85084_(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, image.rgba());
            applyFilter();
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        }
    }

    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
        if (id != -1) applyFilter();
    }

    private void applyFilter() {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST));
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    @Override
    public void close() {
        if (id != -1) GL11.glDeleteTextures(id);
        id = -1;
    }
}
