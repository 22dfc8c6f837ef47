/*
 * Checks that DescriptorSource.read returns bundled schema-1 descriptor text while the file is
 * absent, and the file's exact contents once it exists.
 */
package ru.soldavik.cerberus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DescriptorSourceTest {
    @Test
    void bundledFileUsedWhenServersJsonAbsent(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("servers.json");
        assertTrue(DescriptorSource.read(file).contains("\"schema\":1"));
        Files.writeString(file, "{\"schema\":1,\"servers\":[]}");
        assertEquals("{\"schema\":1,\"servers\":[]}", DescriptorSource.read(file));
    }
}
