package ru.soldavik.cerberus.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Text of the server descriptors: the optional servers.json, else the one bundled with the mod. */
public final class DescriptorSource {
    private static final String BUNDLED = "/cerberus-default-servers.json";
    private static final int MAX_BYTES = 32768;

    private DescriptorSource() {
    }

    public static String read(Path file) throws IOException {
        if (Files.exists(file)) return text(Files.newInputStream(file));
        InputStream bundled = DescriptorSource.class.getResourceAsStream(BUNDLED);
        if (bundled == null) throw new IOException("Bundled server descriptors are missing");
        return text(bundled);
    }

    private static String text(InputStream stream) throws IOException {
        try (InputStream input = stream) {
            // One byte past the limit tells an oversized file apart from one that fits exactly.
            byte[] bytes = input.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IOException("Server descriptors exceed " + MAX_BYTES + " bytes");
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
