/*
 * Keeps a bounded client-side cache of per-player skins, each registered as a dynamic texture
 * under a location built from the player UUID and SHA-256 digest. accept validates the model,
 * size, PNG header and digest before decoding. When the digest is unchanged, accept reuses the
 * existing texture; otherwise it registers the new one. Least recently accessed entries beyond 256
 * are evicted. clear and resetSession remove entries, and logging out resets everything. Mutating
 * methods require the client thread; the lookups read the same map without that check.
 */
package ru.soldavik.cerberus.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.soldavik.cerberus.skin.SkinPng;

@Mod.EventBusSubscriber(modid = "cerberus", value = Dist.CLIENT)
public final class ClientSkins {
    private static final int MAX_SKINS = 256;
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    /**
     * Access-ordered because the third constructor argument is true, so get calls from texture,
     * model and png also mark an entry as recently used and affect which entry eviction removes.
     */
    private static final LinkedHashMap<UUID, Skin> SKINS = new LinkedHashMap<>(32, 0.75F, true);

    private ClientSkins() {
    }

    public static void accept(UUID uuid, String model, String digest, byte[] png) {
        Minecraft minecraft = mainThread();

        Objects.requireNonNull(uuid, "uuid");
        if (!"classic".equals(model) && !"slim".equals(model)) {
            throw new IllegalArgumentException("Invalid skin model");
        }
        // The 33-byte floor guarantees the 24 bytes read by the header check below are present;
        // the upper bound comes from SkinPng.MAX_PNG_BYTES.
        if (png == null || png.length < 33 || png.length > SkinPng.MAX_PNG_BYTES) {
            throw new IllegalArgumentException("Invalid skin size");
        }

        ByteBuffer signature = ByteBuffer.wrap(png);
        // Reads a long and then four big-endian ints from offset 0, each compared with a fixed
        // value; the last two must be 64, matching the 64x64 message. Short-circuiting stops
        // reading at the first mismatch.
        if (signature.getLong() != PNG_SIGNATURE || signature.getInt() != 13
                || signature.getInt() != 0x49484452 || signature.getInt() != 64
                || signature.getInt() != 64) {
            throw new IllegalArgumentException("Expected a 64x64 PNG");
        }
        String actual;
        try {
            // HexFormat.of() produces lowercase hex, so digest must be the exact 64-character
            // lowercase SHA-256 of the bytes; an uppercase digest is rejected.
            actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        if (digest == null || !actual.equals(digest)) {
            throw new IllegalArgumentException("Skin digest mismatch");
        }

        // Only slim and classic reach here; classic is stored as default.
        String normalizedModel = "slim".equals(model) ? "slim" : "default";
        Skin current = SKINS.get(uuid);
        // An equal digest keeps the existing texture and stored PNG without decoding again; only
        // the model is replaced.
        if (current != null && current.digest().equals(digest)) {
            SKINS.put(uuid, new Skin(current.texture(), normalizedModel, digest, current.png()));
            return;
        }

        NativeImage image;
        try {
            image = NativeImage.m_271751_(png);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Invalid skin PNG", exception);
        }
        // The decoded dimensions are checked as well as the header; the image is closed before
        // throwing because nothing else holds it yet.
        if (image.m_84982_() != 64 || image.m_85084_() != 64) {
            image.close();
            throw new IllegalArgumentException("Expected a 64x64 skin");
        }

        DynamicTexture dynamic = null;
        // The digest in the path gives each new upload its own location, distinct from the
        // previous entry's, which is passed to m_118513_ only after the new one is registered.
        ResourceLocation texture = new ResourceLocation("cerberus",
                "account_skins/" + uuid + "/" + digest);
        try {
            dynamic = new DynamicTexture(image);
            dynamic.m_117960_(false, false);
            minecraft.m_91097_().m_118495_(texture, dynamic);
        } catch (RuntimeException | Error exception) {
            // Release the native image if registration fails.
            if (dynamic != null) {
                dynamic.close();
            } else {
                image.close();
            }
            // The original exception is rethrown, so callers see the actual failure rather than a
            // rejection.
            throw exception;
        }

        // Stores a copy, so later changes to the caller's array cannot alter the cached bytes.
        SKINS.put(uuid, new Skin(texture, normalizedModel, digest, png.clone()));
        if (current != null) {
            minecraft.m_91097_().m_118513_(current.texture());
        }
        // Example: adding a 257th player removes the entry accessed least recently; the entry just
        // put is the newest and is never the one removed.
        while (SKINS.size() > MAX_SKINS) {
            Iterator<Map.Entry<UUID, Skin>> eldest = SKINS.entrySet().iterator();
            Skin removed = eldest.next().getValue();
            eldest.remove();
            minecraft.m_91097_().m_118513_(removed.texture());
        }
    }

    /**
     * An unknown UUID changes nothing beyond the thread check.
     */
    public static void clear(UUID uuid) {
        Minecraft minecraft = mainThread();
        Skin removed = SKINS.remove(uuid);
        if (removed != null) {
            minecraft.m_91097_().m_118513_(removed.texture());
        }
    }

    public static void resetSession() {
        Minecraft minecraft = mainThread();
        for (Skin skin : SKINS.values()) {
            minecraft.m_91097_().m_118513_(skin.texture());
        }
        SKINS.clear();
    }

    public static ResourceLocation texture(UUID uuid) {
        Skin skin = SKINS.get(uuid);
        // Null when the player has no cached skin; the lookup also counts as an access for
        // eviction order.
        return skin == null ? null : skin.texture();
    }

    public static String model(UUID uuid) {
        Skin skin = SKINS.get(uuid);
        return skin == null ? null : skin.model();
    }

    public static byte[] png(UUID uuid) {
        Skin skin = SKINS.get(uuid);
        // Returns a fresh copy on each call, so callers cannot change the cached bytes.
        return skin == null ? null : skin.png().clone();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        resetSession();
    }

    /**
     * Throws IllegalStateException unless m_18695_ reports true; ClientSkinNetwork catches only
     * IllegalArgumentException, so this reaches its caller.
     */
    private static Minecraft mainThread() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.m_18695_()) {
            throw new IllegalStateException("Skin updates require the client thread");
        }
        return minecraft;
    }

    /**
     * digest is the lowercase hex string checked in accept, and png is the private copy made
     * there.
     */
    private record Skin(ResourceLocation texture, String model, String digest, byte[] png) {
    }
}
