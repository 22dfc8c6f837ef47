/*
 * Checks that ClientSkins accepts a skin only with model "slim" or "classic", a lowercase hex
 * SHA-256 digest of the normalized PNG, a 64-pixel image and a call from the test's own thread. An
 * accepted skin is registered as a texture with the Minecraft instance, and clear or logout
 * removes it again. The Minecraft instance is built first so that the texture map the assertions
 * read exists.
 */
package ru.soldavik.cerberus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

import org.junit.jupiter.api.Test;

import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.skin.SkinPng;

class ClientSkinsTest {
    /**
     * Encodes a size-by-size ARGB image, fully transparent because new pixels are zero, as PNG
     * bytes. 64 gives a usable skin and 32 one the test expects to be refused.
     */
    static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "PNG", out);
        return out.toByteArray();
    }

    @Test
    void skinCheckedRegisteredClearedAndDroppedAtLogout() throws Exception {
        Minecraft minecraft = new Minecraft(new User("Alice", UUID.randomUUID().toString(), "0", Optional.empty(), Optional.empty(), User.Type.LEGACY), null);
        byte[] skin = SkinPng.normalize(png(64));
        // The digest is taken over the normalized bytes, the same bytes later passed to accept.
        String digest = HexFormat.of().formatHex(Crypto.sha256(skin));
        UUID player = UUID.randomUUID();
        assertThrows(IllegalArgumentException.class, () -> ClientSkins.accept(player, "wide", digest, skin));
        // The same digest in uppercase is refused, so only the lowercase hex form matches.
        assertThrows(IllegalArgumentException.class, () -> ClientSkins.accept(player, "slim", digest.toUpperCase(), skin));
        byte[] small = png(32);
        // A 32-pixel image is refused even with its own correct digest, so size is checked apart
        // from the digest.
        assertThrows(IllegalArgumentException.class, () -> ClientSkins.accept(player, "slim", HexFormat.of().formatHex(Crypto.sha256(small)), small));
        // runAsync runs accept on a common-pool thread, and get wraps what it throws in
        // ExecutionException, whose cause must be IllegalStateException.
        ExecutionException offThread = assertThrows(ExecutionException.class, () -> CompletableFuture.runAsync(() -> ClientSkins.accept(player, "slim", digest, skin)).get());
        assertTrue(offThread.getCause() instanceof IllegalStateException);

        ClientSkins.accept(player, "slim", digest, skin);
        assertEquals("slim", ClientSkins.model(player));
        assertTrue(minecraft.m_91097_().textures().containsKey(ClientSkins.texture(player)));
        ClientSkins.clear(player);
        assertNull(ClientSkins.texture(player));
        // "classic" is stored and reported as the model "default".
        ClientSkins.accept(player, "classic", digest, skin);
        assertEquals("default", ClientSkins.model(player));
        // A logout event with a null connection drops every remaining skin and empties the texture
        // map.
        ClientSkins.logout(new ClientPlayerNetworkEvent.LoggingOut(null));
        assertNull(ClientSkins.texture(player));
        assertTrue(minecraft.m_91097_().textures().isEmpty());
    }
}
