/*
 * Runs whole account flows end to end: each test starts a server process and one or more client
 * processes under a fresh temporary folder and drives the client's screens through Standin. It
 * then checks the screen dumps, the clipboard, the server's line for each login (REGISTER, KEY,
 * PREMIUM, ROTATE) and the key files left in the game folder. Standin.await only looks past the
 * last line it matched, so each test's steps must follow the order in which the processes print. A
 * second client in another folder acts as the same name on a new computer.
 */
package ru.soldavik.cerberus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account jobs, run from the stand-in client against the stand-in server. */
class AccountIT {
    /**
     * JUnit gives each test method its own folder, so server data, game folders and backups do not
     * carry over between tests.
     */
    @TempDir Path dir;

    /**
     * Counts the files anywhere under the game folder's config/cerberus/keys whose name contains
     * suffix. Files.walk also yields the keys folder itself, whose name holds neither fragment
     * used here, and it throws if that folder does not exist yet.
     */
    private static long keyFiles(Path game, String suffix) throws Exception {
        try (Stream<Path> files = Files.walk(game.resolve("config/cerberus/keys"))) {
            return files.filter(file -> file.getFileName().toString().contains(suffix)).count();
        }
    }

    @Test
    void createRulesThenRegisterWelcomeOnceThenKeyAlone() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server")); Standin client = Standin.client(server, dir.resolve("game"), "Alice")) {
            // A too-short password in both boxes must fail the length rule at once, before any
            // login goes through.
            client.await("[Экран] AccountPasswordScreen");
            client.run("type short");
            client.click("Повтори пароль");
            client.run("type short");
            client.click("Войти");
            client.shows("Нужно хотя бы 8 символов");
            client.click("Сгенерировать");
            // Generating must leave the checkbox unticked and the password in plain view with a
            // hide button.
            String generated = client.run("screen");
            assertTrue(generated.contains("флажок «Я запомнил пароль» снят") && generated.contains("кнопка «Скрыть»"), generated);
            client.click("Копировать");
            // Each clipboard line is printed as the bracketed tag plus a space, eight characters
            // in all, so substring(8) yields the copied password, which must match the one on
            // screen.
            String password = client.run("clipboard").lines().filter(line -> line.startsWith("[Буфер]")).findFirst().orElseThrow().substring(8);
            assertTrue(generated.contains("= " + password), generated);
            client.click("Скрыть");
            // Once hidden, the box shows twenty bullets in place of the text.
            assertTrue(client.run("screen").contains("= " + "•".repeat(20)));
            client.click("Войти");
            // The checkbox is checked before the boxes are compared; this message rather than a
            // mismatch shows that generating filled both boxes.
            client.shows("Подтверди, что запомнил пароль");
            client.click("Повтори пароль");
            // Appending x to the repeat box makes the two differ; the backspace further on removes
            // it again.
            client.run("type x");
            client.click("Войти");
            client.shows("Пароли пока не совпадают");
            client.click("Повтори пароль");
            client.run("key backspace");
            client.click("Я запомнил пароль");
            client.click("Войти");
            client.await("[Экран] AccountSuccessScreen");
            client.click("Помощь");
            client.shows("Что хочешь узнать?");
            // The second login must use the key, and the welcome screen must not come back; screen
            // waits for the game screen before dumping it.
            client.reconnect(server);
            server.await("Alice: KEY");
            assertFalse(client.screen("игра").contains("AccountSuccessScreen"));
        }
    }

    @Test
    void newFolderRecoversTheKeyWithThePassword() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server"))) {
            try (Standin first = Standin.client(server, dir.resolve("a"), "Alice")) {
                first.await("[Экран] AccountPasswordScreen");
                // The first folder registers the name and is closed, leaving only the server's
                // record of it.
                first.register("secret-pass-1");
            }
            try (Standin client = Standin.client(server, dir.resolve("b"), "Alice")) {
                // Folder b holds no key for a name the server already knows, so the client greets
                // a returning player and asks for the account password.
                client.shows("Кажется, мы уже встречались");
                client.run("type wrong-pass-1");
                client.click("Войти");
                client.shows("пароль не подошёл");
                // A wrong password ends that attempt, so the test connects again by hand.
                client.run("connect " + server.address());
                client.await("[Экран] AccountPasswordScreen");
                client.run("type secret-pass-1");
                client.click("Войти");
                client.await("[Экран] AccountSuccessScreen");
                server.await("Alice: KEY");
                // After recovery, folder b must hold exactly one file whose name contains
                // .previous-.
                assertEquals(1, keyFiles(dir.resolve("b"), ".previous-"));
            }
        }
    }

    @Test
    void oldCharacterWithoutKeyGetsLicenseAndOwnerCode() throws Exception {
        Path serverDir = Files.createDirectories(dir.resolve("server"));
        // Written before the server starts: a profile with one public key and no recovery record,
        // so the fresh folder can offer neither a key nor a password path.
        Files.writeString(serverDir.resolve("profiles.json"), "{\"olga\":{\"profileUuid\":\"11111111-2222-3333-4444-555555555555\","
                        + "\"publicKeys\":[\"MCowBQYDK2VwAyEAO3OUaYCMhtjcDK6iwLufDn9HiNacXYnT5aHrNPNYe3I=\"]}}");
        try (Standin server = Standin.server(serverDir); Standin client = Standin.client(server, dir.resolve("game"), "Olga")) {
            client.shows("Первый вход нужен через Microsoft");
            client.click("Помощь");
            client.click("Ключ утерян");
            client.shows("Аккаунт: Olga");
            client.click("Скопировать код");
            // The copied code must start with the same prefix OwnerRecoveryRequest.create puts in
            // front.
            assertTrue(client.run("clipboard").contains("[Буфер] cerberus-owner-v1:"));
            client.shows("Код скопирован");
        }
    }

    @Test
    void microsoftSessionProvesPremiumAndTheMainScreenForcesItOnce() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server"));
        Standin client = Standin.client(server, dir.resolve("game"), "Mira", "--userType", "msa", "--accessToken", "msa-access-token-0123456789", "--xuid", "2535400000000000")) {
            client.await("[Экран] AccountPasswordScreen");
            client.register("mira-pass-12");
            // With the xuid present, the registering login is already logged as PREMIUM.
            server.await("Mira: PREMIUM");
            client.run("mods");
            client.click("Копия доступа и ключи");
            // The Microsoft button on the main screen asks for the licensed session on the next
            // login.
            client.click("Microsoft");
            client.shows("лицензионная сессия");
            client.run("esc");
            // The forced session is used once: the first reconnect logs PREMIUM, the one after it
            // falls back to KEY.
            client.reconnect(server);
            server.await("Mira: PREMIUM");
            client.reconnect(server);
            server.await("Mira: KEY");
            // The same user type and token without --xuid do not count as premium, so this new
            // name is logged as a plain REGISTER.
            try (Standin noXuid = Standin.client(server, dir.resolve("other"), "Nika", "--userType", "msa", "--accessToken", "msa-access-token-0123456789")) {
                noXuid.await("[Экран] AccountPasswordScreen");
                noXuid.register("nika-pass-12");
                server.await("Nika: REGISTER");
            }
        }
    }

    @Test
    void rotationAsksNewPasswordSendsRotateThenPromotesTheKey() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server")); Standin client = Standin.client(server, dir.resolve("game"), "Alice")) {
            client.await("[Экран] AccountPasswordScreen");
            client.register("secret-pass-1");
            client.run("mods");
            client.click("Копия доступа и ключи");
            client.click("Заменить ключ");
            client.click("Да");
            // The replacement only takes effect at the next login.
            client.shows("Замена подготовлена для следующего входа");
            client.click("Пароль резервной копии");
            client.run("type backup-pass-1");
            client.click("Сохранить копию");
            // A backup cannot be saved while a key replacement is still waiting.
            client.shows("Сначала повтори вход после замены ключа");
            client.run("esc");
            client.reconnect(server);
            // The login after the replacement asks for a new password, which travels with the
            // ROTATE request.
            client.shows("Придумай новый пароль");
            client.run("type rotated-pass-2");
            client.click("Повтори пароль");
            client.run("type rotated-pass-2");
            client.click("Сменить пароль");
            server.await("Alice: ROTATE");
            client.await("[Экран] AccountSuccessScreen");
            client.reconnect(server);
            server.await("Alice: KEY");
            // Once the next login uses the new key, no file with .pending in its name may be left.
            assertEquals(0, keyFiles(dir.resolve("game"), ".pending"));
        }
    }

    /** The main screen's backup part, with that file chosen and the password box focused. */
    private static void openBackup(Standin client, Path backup) {
        client.run("mods");
        client.click("Копия доступа и ключи");
        client.click("Файл резервной копии");
        // Clears whatever path the box held before typing the backup file's path.
        client.run("key backspace 200");
        client.run("type " + backup);
        // Focuses the password box so the caller's next type lands there.
        client.click("Пароль резервной копии");
    }

    @Test
    void backupSavedThenRestoredOverAnotherKeyWithConfirmation() throws Exception {
        Path backup = dir.resolve("alice.backup");
        try (Standin server = Standin.server(dir.resolve("server"))) {
            try (Standin client = Standin.client(server, dir.resolve("a"), "Alice")) {
                client.await("[Экран] AccountPasswordScreen");
                client.register("secret-pass-1");
                openBackup(client, backup);
                client.run("type short");
                client.click("Сохранить копию");
                // A backup password shorter than eight characters is refused before anything is
                // written.
                client.shows("Придумай пароль от 8 символов");
                client.click("Пароль резервной копии");
                client.run("type backup-pass-1");
                client.click("Сохранить копию");
                client.shows("Копия локального ключа создана");
            }
            try (Standin client = Standin.client(server, dir.resolve("b"), "Alice")) {
                // Folder b first reaches the password screen, which means it holds a key of its
                // own.
                client.await("[Экран] AccountPasswordScreen");
                openBackup(client, backup);
                client.run("type wrong-pass-1");
                client.click("Восстановить доступ");
                // A wrong backup password must fail the restore.
                client.shows("Проверь пароль, архив");
                client.click("Пароль резервной копии");
                client.run("type backup-pass-1");
                client.click("Восстановить доступ");
                // Because b already holds a key, the restore asks before replacing it.
                client.shows("Заменить локальный ключ?");
                client.click("Да");
                client.shows("Ключ восстановлен");
                // The replaced local key must be kept as exactly one .previous- file.
                assertEquals(1, keyFiles(dir.resolve("b"), ".previous-"));
                client.run("connect " + server.address());
                // The restored key then logs in by key alone.
                server.await("Alice: KEY");
            }
        }
    }

    @Test
    void mainScreenSwitchesServersHelpsLinksAndPlays() throws Exception {
        try (Standin server = Standin.server(dir.resolve("server"))) {
            Path game = Files.createDirectories(dir.resolve("game/config/cerberus"));
            String port = server.address().split(":")[1];
            // Adds a second entry with its own server id and pin, pointing at the port after the
            // running server's (for example 25566 when the server is on 25565). The replace
            // assumes the entry's array ends with "]}". Because the file exists before
            // Standin.client runs, the client keeps it rather than writing the server's entry.
            Files.writeString(game.resolve("servers.json"), server.entry().replace("]}", ",{\"host\":\"localhost\",\"port\":" + (Integer.parseInt(port) + 1)
                    + ",\"serverId\":\"0b7e3c1a-9f2d-4e8b-a6c5-d4e3f2a1b0c9\",\"sha256SpkiHex\":\"" + "cd".repeat(32) + "\"}]}"));
    try (Standin client = Standin.client(server, dir.resolve("game"), "Alice")) {
        client.await("[Экран] AccountPasswordScreen");
        // Leaving the password screen lets the test reach the main screen through the mods
        // command.
        client.click("Назад");
        client.run("mods");
        client.click("Помощь");
        client.click("Войти с другого компьютера");
        client.shows("Переезд одобряем");
        client.click("Назад");
        client.click("Discord");
        // Clicking «Открыть» must report that the browser was asked to open the Discord link.
        assertTrue(client.click("Открыть").contains("[Браузер] открыта ссылка https://discord.gg/example"));
        client.click("Копия доступа и ключи");
        // The server button cycles through the entries: one click shows the second entry, and the
        // next brings the selection back to the running server.
        client.click("Сервер: 127.0.0.1");
        client.shows("кнопка «Сервер: localhost»");
        client.click("Сервер: localhost");
        client.click("Назад");
        client.click("Играть");
        // «Играть» connects to the selected server, which greets the name as new, so the selection
        // really was back on the running server.
        client.shows("О, незнакомый запах");
        client.register("secret-pass-1");
        client.click("Играть");
        client.run("mods");
        client.click("Играть");
        // After registering, «Играть» from the main screen must reach the game.
        client.shows("[Экран] игра");
    }
}
}
}
