/*
 * Checks the first login of a new name, and checks that a client will not connect when its pinned
 * key hash does not match the server's. Each test starts its own server process.
 */
package ru.soldavik.cerberus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginIT {
    @TempDir Path dir;

    @Test
    void newNameIsAskedForPasswordThenRegisteredAndWelcomed() throws Exception {
        // The new name must reach the password screen with the greeting for strangers. After
        // registering, the welcome text must show and the server must log REGISTER.
        try (Standin server = Standin.server(dir.resolve("server")); Standin client = Standin.client(server, dir.resolve("game"), "Alice")) {
            assertTrue(client.screen("AccountPasswordScreen").contains("О, незнакомый запах"));
            client.register("secret-pass-1");
            assertTrue(client.run("screen").contains("Всё, теперь ты свой"));
            server.await("Alice: REGISTER");
        }
    }

    @Test
    void wrongPinFailsTheLogin() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server"))) {
            Path game = dir.resolve("game");
            Files.createDirectories(game.resolve("config/cerberus"));
            // Swaps the pinned 64-hex-digit hash in the server's entry for a different value. The
            // file is written before the client starts, so the client keeps it and must end on the
            // disconnected screen.
            Files.writeString(game.resolve("config/cerberus/servers.json"), server.entry().replaceAll("\"sha256SpkiHex\":\"[0-9a-f]{64}\"", "\"sha256SpkiHex\":\"" + "ab".repeat(32) + "\""));
            try (Standin client = Standin.client(server, game, "Bob")) {
                String shown = client.screen("DisconnectedScreen");
                assertTrue(shown.contains("Не удалось подключиться"), shown);
            }
        }
    }
}
