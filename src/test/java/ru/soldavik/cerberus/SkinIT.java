/*
 * Checks the wardrobe from two sides. One player sets a skin from a dropped file or a link, and a
 * second client watches the player list for the texture and model that result. Every player
 * registers through Standin first. The link test runs its own HTTPS server with a fresh
 * self-signed certificate, which the client is told to trust through JVM properties. Polling loops
 * wait for skin changes to reach the other client.
 */
package ru.soldavik.cerberus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wardrobe and the skins every player sees, run from stand-in clients against the stand-in server. */
class SkinIT {
    @TempDir Path dir;

    /**
     * Builds a 64x64 skin from a Random seeded with 7, so every call yields the same pixels;
     * OR-ing 0xFF000000 makes each pixel fully opaque. Each call overwrites the same skin.png in
     * the test folder.
     */
    private Path skin() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(7);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, random.nextInt() | 0xFF000000);
        Path file = dir.resolve("skin.png");
        ImageIO.write(image, "PNG", file.toFile());
        return file;
    }

    /**
     * Registers a new name and enters the game; the caller owns the returned client and must close
     * it.
     */
    private static Standin registered(Standin server, Path game, String name) throws Exception {
        Standin client = Standin.client(server, game, name);
        client.await("[Экран] AccountPasswordScreen");
        client.register("secret-pass-1");
        client.click("Играть");
        return client;
    }

    @Test
    void skinFromADroppedFileIsSeenByTheOtherPlayerUntilReset() throws Exception {
        Path skin = skin();
        try (Standin server = Standin.server(dir.resolve("server"))) {
            // This first session only registers Alice; it is closed so that the next Alice client
            // starts as a returning player.
            registered(server, dir.resolve("a"), "Alice").close();
            try (Standin alice = Standin.client(server, dir.resolve("a"), "Alice")) {
                // A returning player without a chosen skin is offered a new look.
                alice.shows("Подберём новый образ?");
                try (Standin bob = registered(server, dir.resolve("b"), "Bob")) {
                    alice.run("pause");
                    alice.shows("кнопка «Цербер»");
                    alice.click("Гардероб");
                    alice.run("drop " + skin);
                    alice.shows("Примерка готова, можно применить");
                    alice.click("Тонкие руки");
                    alice.click("Применить");
                    alice.shows("Новый образ уже на тебе");
                    String seen = "";
                    // Polls Bob's player list every 250 ms, at most 20 times (about five seconds),
                    // until Alice's slim model appears.
                    for (int tries = 0; tries < 20 && !seen.contains("модель slim в списке cerberus:account_skins/"); tries++) {
                        Thread.sleep(250);
                        seen = bob.run("players");
                    }
                    assertTrue(seen.contains("Alice скин cerberus:account_skins/") && seen.contains("модель slim в списке cerberus:account_skins/"), seen);
                    alice.click("Сбросить скин");
                    alice.shows("Скин сброшен");
                    // After the reset, Bob's list must fall back to the default wide texture with
                    // the default model.
                    for (int tries = 0; tries < 20 && !seen.contains("Alice скин minecraft:"); tries++) {
                        Thread.sleep(250);
                        seen = bob.run("players");
                    }
                    assertTrue(seen.contains("Alice скин minecraft:textures/entity/player/wide/steve.png модель default"), seen);
                }
                alice.run("esc");
                alice.reconnect(server);
                server.await("Alice: KEY");
                // The pause gives the offer time to appear if it were going to; it must not come
                // back once a skin has been set.
                Thread.sleep(1000);
                assertFalse(alice.shows("[Экран] игра").contains("Подберём новый образ?"));
            }
        }
    }

    @Test
    void skinFromAnHttpsLinkOnlyAndASlowLinkTimesOut() throws Exception {
        Path store = dir.resolve("tls.p12");
        // The subject alternative name lets the client accept the certificate for 127.0.0.1. The
        // certificate is valid for two days, and the test only goes on if keytool exits with 0.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "skins", "-keyalg", "EC", "-keystore", store.toString(),
                "-storepass", "standin", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertTrue(keytool.waitFor() == 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store.toFile())) { keys.load(input, "standin".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Passing null trust managers is enough here, since this context only serves the server's
        // own certificate.
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back into base.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] png = Files.readAllBytes(skin());
        https.createContext("/skin.png", exchange -> { exchange.sendResponseHeaders(200, png.length); exchange.getResponseBody().write(png); exchange.close(); });
        // The slow path sleeps 20 seconds and then closes without a response, so the client's
        // download must give up first.
        https.createContext("/slow.png", exchange -> { try { Thread.sleep(20_000); } catch (InterruptedException ignored) { } exchange.close(); });
        // A thread per request keeps the sleeping slow handler from holding up the later skin
        // request.
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
        String base = "https://127.0.0.1:" + https.getAddress().getPort();
        try (Standin server = Standin.server(dir.resolve("server"));
             Standin alice = Standin.client(server, dir.resolve("a"), "Alice", "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=standin")) {
            alice.await("[Экран] AccountPasswordScreen");
            alice.register("secret-pass-1");
            alice.click("Гардероб");
            alice.click("Ссылка");
            // Three links in order: plain http must be refused, the slow one must time out, and
            // the https one must load.
            for (String link : new String[] {base.replace("https", "http") + "/skin.png", base + "/slow.png", base + "/skin.png"}) {
                alice.click("Прямая ссылка HTTPS на PNG");
                // Clears the previous link before typing the next one.
                alice.run("key backspace 200");
                alice.run("type " + link);
                alice.click("Загрузить по ссылке");
                alice.shows(link.startsWith("http:") ? "Нужна прямая HTTPS ссылка на PNG" : link.contains("slow")
                        ? "Загрузка заняла слишком много времени" : "Примерка готова, можно применить");
            }
        } finally {
            // Stops the HTTPS server without delay even when the test fails.
            https.stop(0);
        }
    }
}
