/*
 * Checks that SkinInput.file turns a 64x64 PNG into PNG bytes of at most 24576 and refuses text
 * and a 32x32 image with IllegalArgumentException, and that SkinInput.url refuses http and file
 * links.
 */
package ru.soldavik.cerberus.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinInputTest {
    @Test
    void skinFileNormalizedAndNonPngRefused(@TempDir Path dir) throws IOException {
        Path skin = dir.resolve("skin.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "PNG", skin.toFile());
        byte[] png = SkinInput.file(skin);
        // Bytes 1 to 3 of the PNG signature spell PNG, so the output must still be a PNG.
        assertTrue(png.length <= 24576 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        Path text = dir.resolve("text.png");
        Files.writeString(text, "not a png");
        assertThrows(IllegalArgumentException.class, () -> SkinInput.file(text));
        Path small = dir.resolve("small.png");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "PNG", small.toFile());
        assertThrows(IllegalArgumentException.class, () -> SkinInput.file(small));
    }

    @Test
    void onlyHttpsLinksAccepted() {
        assertThrows(IllegalArgumentException.class, () -> SkinInput.url("http://example.com/skin.png"));
        assertThrows(IllegalArgumentException.class, () -> SkinInput.url("file:///tmp/skin.png"));
    }
}
