/*
 * Checks that a PNG is a static 64x64 image, copies only the chunks in KEEP, decodes the image,
 * forces full alpha over three fixed rectangles, re-encodes it and validates the result.
 * validatePng walks the chunks, checking lengths, CRCs, the header dimensions, the absence of
 * animation chunks and that IEND comes last. normalize's own chunk loop has no bounds checks, so
 * it relies on validatePng running first.
 */
package ru.soldavik.cerberus.skin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Removes non-image chunks, decodes the complete PNG and rejects invalid static skins. */
public final class SkinPng {
    public static final int MAX_PNG_BYTES = 65536;
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * These chunks are copied; any other ancillary chunk is dropped.
     */
    private static final Set<String> KEEP = Set.of("IHDR", "PLTE", "tRNS", "IDAT", "IEND");

    public static byte[] normalize(byte[] png) throws IOException {
        validatePng(png);
        var out = new ByteArrayOutputStream();
        out.write(SIGNATURE);
        var buf = ByteBuffer.wrap(png);
        // Safe only because validatePng has already bounded every chunk length and confirmed that
        // IEND ends the array.
        for (int offset = 8; offset < png.length;) {
            int length = buf.getInt(offset), size = length + 12;
            var type = new String(png, offset + 4, 4, StandardCharsets.US_ASCII);
            if (KEEP.contains(type)) out.write(png, offset, size);
            else if ((png[offset + 4] & 0x20) == 0) throw new IllegalArgumentException("Unsupported critical PNG chunk");
            offset += size;
        }
        try (var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            var readers = ImageIO.getImageReadersByFormatName("PNG");
            if (!readers.hasNext()) throw new IOException("PNG reader unavailable");
            var reader = readers.next();
            try {
                // Reads forward only and ignores metadata.
                reader.setInput(input, true, true);
                // Dimensions are checked from the header before the full decode.
                if (reader.getWidth(0) != 64 || reader.getHeight(0) != 64) throw new IllegalArgumentException("Skin must be 64x64");
                var decoded = reader.read(0);
                var image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                // The pixels are copied into ARGB, whatever the source colour type, so alpha can
                // then be set.
                image.setRGB(0, 0, 64, 64, decoded.getRGB(0, 0, 64, 64, null, 0, 64), 0, 64);
                // Rectangles (0,0)-(32,16), (0,16)-(64,32) and (16,48)-(48,64), with exclusive
                // maxima, become opaque; all other pixels keep their alpha.
                opaque(image, 0, 0, 32, 16); opaque(image, 0, 16, 64, 32); opaque(image, 16, 48, 48, 64);
                var result = new ByteArrayOutputStream();
                if (!ImageIO.write(image, "PNG", result)) throw new IOException("PNG writer unavailable");
                byte[] bytes = result.toByteArray();
                // The re-encoded output must also pass every check, including the 65536-byte
                // limit.
                validatePng(bytes);
                return bytes;
            } finally { reader.dispose(); }
        }
    }

    /** Sets full alpha on every pixel of the given rectangle. */
    private static void opaque(BufferedImage image, int minX, int minY, int maxX, int maxY) {
        // ORing in 0xff000000 sets alpha to 255 and keeps the RGB bits.
        for (int y = minY; y < maxY; y++) for (int x = minX; x < maxX; x++) image.setRGB(x, y, image.getRGB(x, y) | 0xff000000);
    }

    static void validatePng(byte[] png) {
        // 45 is the smallest possible size: 8 signature bytes + 25 for IHDR (12 + 13) + 12 for an
        // empty IEND.
        if (png == null || png.length < 45 || png.length > MAX_PNG_BYTES || !Arrays.equals(SIGNATURE, Arrays.copyOf(png, 8))) {
            throw new IllegalArgumentException("Skin must be a PNG of at most " + MAX_PNG_BYTES + " bytes");
        }
        var buffer = ByteBuffer.wrap(png);
        int offset = 8; boolean header = false, data = false, end = false;
        while (offset < png.length) {
            if (png.length - offset < 12) throw new IllegalArgumentException("Truncated PNG");
            int length = buffer.getInt(offset);
            // This ensures the data plus the 4-byte CRC fits, and it keeps length + 12 from
            // overflowing.
            if (length < 0 || length > png.length - offset - 12) throw new IllegalArgumentException("Invalid PNG chunk");
            var type = new String(png, offset + 4, 4, StandardCharsets.US_ASCII);
            // The CRC covers the 4 type bytes and the data (length + 4 bytes), compared as a
            // signed int.
            var crc = new CRC32(); crc.update(png, offset + 4, length + 4);
            if ((int) crc.getValue() != buffer.getInt(offset + 8 + length)) throw new IllegalArgumentException("Invalid PNG checksum");
            if (!header) {
                // The first chunk must be IHDR with 13 data bytes; width at offset+8 and height at
                // offset+12 must both be 64.
                if (!type.equals("IHDR") || length != 13 || buffer.getInt(offset + 8) != 64 || buffer.getInt(offset + 12) != 64) throw new IllegalArgumentException("Skin must be 64x64");
                header = true;
            } else if (type.equals("IHDR")) throw new IllegalArgumentException("Duplicate PNG header");
            if (type.equals("acTL") || type.equals("fcTL") || type.equals("fdAT")) throw new IllegalArgumentException("Animated skins are not supported");
            data |= type.equals("IDAT");
            offset += length + 12;
            if (type.equals("IEND")) {
                // IEND must be empty and end exactly at the last byte, so trailing data is
                // rejected.
                if (length != 0 || offset != png.length) throw new IllegalArgumentException("Invalid PNG ending");
                end = true; break;
            }
        }
        // If the loop runs out of bytes without reaching IEND, end stays false.
        if (!header || !data || !end) throw new IllegalArgumentException("Incomplete PNG");
    }

    private SkinPng() {}
}
