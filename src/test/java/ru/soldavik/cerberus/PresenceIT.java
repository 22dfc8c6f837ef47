/*
 * Checks the Discord card the client prints as the player moves from the menu onto the server and
 * changes the item in hand. It also checks that a different CraftPresence version, passed in as a
 * JVM property, leaves the card to that version.
 */
package ru.soldavik.cerberus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Discord card the CraftPresence stand-in keeps, following the game through the woven presence mixins. */
class PresenceIT {
    @TempDir Path dir;

    @Test
    void cardChangesFromTheMenuToThePlayerOnTheProjectServer() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server")); Standin client = Standin.client(server, dir.resolve("game"), "Alice")) {
            // Before any login, the menu card already carries the project's title and the
            // application line.
            assertTrue(client.await("[Discord] ✦ Полярный | Готовится к приключению").contains("приложение YOUR_DISCORD_APPLICATION_ID, группа «»"));
            client.await("[Экран] AccountPasswordScreen");
            client.register("secret-pass-1");
            client.click("Играть");
            String card = client.await("[Discord] ✦ Полярный | Alice играет на Полярном | Сервер Полярного");
            // Once in the game, the card names the player and the server, shows the large image
            // and offers a join button.
            assertTrue(card.contains("soldavik_large «Полярный»") && card.contains("Присоединиться → https://discord.gg/example"), card);
            client.run("hold Кирка");
            client.await("[Discord] ✦ Полярный | Alice играет на Полярном | В руках Кирка");
            // Nothing the client printed may start with [GL].
            assertTrue(client.output().lines().noneMatch(line -> line.startsWith("[GL]")), client.output());
        }
    }

    @Test
    void anotherCraftPresenceVersionKeepsItsOwnPresence() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server"));
             Standin client = Standin.client(server, dir.resolve("game"), "Alice", "-Dstandin.craftpresence.version=2.7.2")) {
            assertTrue(client.await("[Discord] ").contains("Minecraft | Главное меню"));
            assertTrue(client.run("discord").contains("приложение 000000000000000000"));
        }
    }
}
