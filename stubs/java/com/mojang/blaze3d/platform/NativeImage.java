// Stand-in for Mojang's NativeImage (host class, not rebuilt): a decoded PNG kept as ARGB pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_271751_(byte[] png) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
        if (decoded == null) throw new IOException("Bad image format");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight());
        // Pixels stay in a Java int array on the heap, while the real NativeImage keeps them in
        // native memory.
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }

    /** The pixels as RGBA bytes, ready for glTexImage2D. */
    public ByteBuffer rgba() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
        for (int argb : pixels) buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        return buffer.flip();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
