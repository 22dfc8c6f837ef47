/*
 * Encodes and decodes the identity-channel messages: a server challenge, a client proof and a
 * recovery password request, each starting with VERSION. Every decoder first checks the buffer
 * size, then reads fields in exactly the order the matching encoder writes them, and finally
 * rejects leftover bytes. Failures throw IllegalArgumentException whose message names the failed
 * check. transcript joins a decoded challenge and proof into the byte string that gets signed, so
 * its field order is part of the format. recoveryPassword can be used only after isRecoveryRequest
 * has peeked at a payload without consuming it.
 */
package ru.soldavik.cerberus.protocol;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import ru.soldavik.cerberus.core.AccountRecovery;
import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;

/** Versioned Minecraft payloads for the Cerberus identity channel. */
public final class Wire {
    /**
     * RECOVERY_QUERY is always QUERY + 1; VERSION leads every payload, and any other value fails
     * with "VERSION".
     */
    public static final int VERSION = 4, QUERY = 0x43425201, RECOVERY_QUERY = QUERY + 1;
    public static final ResourceLocation CHANNEL = new ResourceLocation("cerberus", "identity_v4");
    /**
     * Upper limit on readable bytes, checked by bounded before any field is read.
     */
    public static final int MAX_BYTES = 8192;

    /**
     * recoveryKey is only a hint naming the recovery public key, while recovery carries the full
     * record; challenge() requires the two to agree.
     */
    public record Challenge(UUID serverId, byte[] nonce, String name, UUID profileId, boolean free, List<String> keyFingerprints, Profile.Recovery recovery, String recoveryKey) {
        public Challenge(UUID serverId, byte[] nonce, String name, UUID profileId, boolean free, List<String> keyFingerprints, Profile.Recovery recovery) {
            // The hint is taken from the record only when it is gated; an ungated record gets no
            // hint and could not be encoded anyway, because writeRecovery throws.
            this(serverId, nonce, name, profileId, free, keyFingerprints, recovery, recovery != null && recovery.gated() ? recovery.publicKey() : null);
        }

        public Challenge(UUID serverId, byte[] nonce, String name, UUID profileId, boolean free, List<String> keyFingerprints) {
            this(serverId, nonce, name, profileId, free, keyFingerprints, null);
        }

        /**
         * This reflects the hint alone, not whether a full recovery record is attached.
         */
        public boolean hasRecovery() { return recoveryKey != null; }
    }

    /**
     * The replacement fields matter only for ROTATE, and a recovery record must belong to
     * whichever key is active afterwards.
     */
    public record Proof(String operation, String publicKey, byte[] signature, String replacementPublicKey, byte[] replacementSignature, Profile.Recovery recovery) {
        public Proof(String operation, String publicKey, byte[] signature, String replacementPublicKey, byte[] replacementSignature) { this(operation, publicKey, signature, replacementPublicKey, replacementSignature, null); }
        public Proof(String operation, String publicKey, byte[] signature) { this(operation, publicKey, signature, null, null); }
    }

    public static FriendlyByteBuf encode(Challenge c) {
        var b = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(VERSION).m_130077_(c.serverId());
        // A presence flag comes before the optional profile UUID so the reader knows whether to
        // read it.
        b.m_130087_(c.nonce()).m_130072_(c.name(), 16).writeBoolean(c.profileId() != null);
        if (c.profileId() != null) b.m_130077_(c.profileId());
        b.writeBoolean(c.free());
        b.m_130130_(c.keyFingerprints().size());
        c.keyFingerprints().forEach(k -> b.m_130072_(k, 64));
        // The optional hint is a flag plus a string of up to 256 characters; the full recovery
        // block follows it and throws if the record is ungated.
        b.writeBoolean(c.recoveryKey() != null); if (c.recoveryKey() != null) b.m_130072_(c.recoveryKey(), 256);
        writeRecovery(b, c.recovery());
        return b;
    }

    public static Challenge challenge(FriendlyByteBuf buf) {
        bounded(buf);
        if (buf.m_130242_() != VERSION) throw new IllegalArgumentException("VERSION");
        UUID server = buf.m_130259_(); byte[] nonce = buf.m_130101_(32);
        if (nonce.length != 32) throw new IllegalArgumentException("NONCE");
        // The normalized result is discarded, so this call acts only as a check that can throw.
        String name = buf.m_130136_(16); Crypto.normalizeName(name);
        UUID profile = buf.readBoolean() ? buf.m_130259_() : null; boolean free = buf.readBoolean();
        // Exactly one of the two must hold: free=true with no UUID, or free=false with a UUID;
        // free=false without a UUID fails.
        if (free == (profile != null)) throw new IllegalArgumentException("PROFILE");
        int size = buf.m_130242_(); if (size < 0 || size > 32) throw new IllegalArgumentException("KEYS");
        var keys = new ArrayList<String>(); for (int i = 0; i < size; i++) {
            // Each fingerprint must be 64 lowercase hex characters, which is the form that
            // fingerprint() produces.
            var key = buf.m_130136_(64); if (!key.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("KEY"); keys.add(key);
        }
        var recoveryKey = buf.readBoolean() ? buf.m_130136_(256) : null;
        // A hint is allowed only on a non-free profile, and it must fingerprint to one of the
        // listed keys.
        if (recoveryKey != null && (free || !keys.contains(fingerprint(recoveryKey)))) throw new IllegalArgumentException("RECOVERY_HINT");
        var recovery = readRecovery(buf);
        if (recovery != null && (free || !keys.contains(fingerprint(recovery.publicKey())))) throw new IllegalArgumentException("RECOVERY_KEY");
        // Since equals(null) is false, a full recovery record sent without a hint is rejected as
        // well.
        if (recovery != null && !recovery.publicKey().equals(recoveryKey)) throw new IllegalArgumentException("RECOVERY_HINT");
        // List.copyOf gives the record an unmodifiable key list.
        end(buf); return new Challenge(server, nonce, name, profile, free, List.copyOf(keys), recovery, recoveryKey);
    }

    public static FriendlyByteBuf encode(Proof p) {
        var b = new FriendlyByteBuf(Unpooled.buffer()).m_130130_(VERSION).m_130072_(p.operation(), 16).m_130072_(p.publicKey(), 256).m_130087_(p.signature());
        // The replacement key and its signature are written only for ROTATE; other operations omit
        // them entirely.
        if (p.operation().equals("ROTATE")) b.m_130072_(p.replacementPublicKey(), 256).m_130087_(p.replacementSignature());
        writeRecovery(b, p.recovery());
        return b;
    }

    public static Proof proof(FriendlyByteBuf buf) {
        bounded(buf);
        if (buf.m_130242_() != VERSION) throw new IllegalArgumentException("VERSION");
        var op = buf.m_130136_(16); if (!List.of("KEY", "PREMIUM", "REGISTER", "ROTATE").contains(op)) throw new IllegalArgumentException("OPERATION");
        // The decoded key is discarded, so decoding serves as validation; the signature must be
        // exactly 64 bytes.
        var key = buf.m_130136_(256); Crypto.decodePublicKey(key); var sig = buf.m_130101_(64); if (sig.length != 64) throw new IllegalArgumentException("SIGNATURE");
        String replacement = null; byte[] replacementSig = null;
        if (op.equals("ROTATE")) {
            replacement = buf.m_130136_(256); Crypto.decodePublicKey(replacement);
            replacementSig = buf.m_130101_(64);
            // Rotating to the same key is rejected.
            if (replacementSig.length != 64 || replacement.equals(key)) throw new IllegalArgumentException("ROTATION");
        }
        var recovery = readRecovery(buf);
        // The recovery key must be the key left active: the replacement for ROTATE, otherwise the
        // proving key.
        if (recovery != null && !recovery.publicKey().equals(op.equals("ROTATE") ? replacement : key)) throw new IllegalArgumentException("RECOVERY_KEY");
        end(buf); return new Proof(op, key, sig, replacement, replacementSig, recovery);
    }

    public static byte[] transcript(Challenge c, Proof p) {
        var b = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // A fixed label with the version goes first, separating these bytes from other signed
            // data.
            b.m_130070_("ru.soldavik.cerberus/proof/v4");
            b.m_130087_(Crypto.transcript(c.serverId(), c.nonce(), c.name(), p.operation(), c.profileId(), p.publicKey()));
            b.writeBoolean(c.free());
            b.m_130130_(c.keyFingerprints().size());
            c.keyFingerprints().forEach(k -> b.m_130072_(k, 64));
            b.writeBoolean(c.hasRecovery()); if (c.hasRecovery()) b.m_130072_(c.recoveryKey(), 256);
            writeRecoveryDigest(b, c.recovery());
            // The replacement key goes in as its decoded encoded form rather than as the submitted
            // text.
            b.writeBoolean(p.replacementPublicKey() != null); if (p.replacementPublicKey() != null) b.m_130087_(Crypto.decodePublicKey(p.replacementPublicKey()).getEncoded());
            writeRecoveryDigest(b, p.recovery());
            // The bytes are copied out before the finally block releases the buffer.
            byte[] bytes = new byte[b.readableBytes()]; b.readBytes(bytes); return bytes;
        } finally { b.release(); }
    }

    /**
     * The recovery record is reduced here: the envelope is represented only by its SHA-256 hash,
     * and the gate salt and verifier are included only when the record is gated.
     */
    private static void writeRecoveryDigest(FriendlyByteBuf b, Profile.Recovery recovery) {
        b.writeBoolean(recovery != null);
        if (recovery != null) {
            b.m_130087_(Crypto.decodePublicKey(recovery.publicKey()).getEncoded());
            b.m_130087_(Crypto.sha256(recovery.envelope().getBytes(StandardCharsets.UTF_8)));
            b.writeBoolean(recovery.gated());
            if (recovery.gated()) b.m_130072_(recovery.gateSalt(), 24).m_130072_(recovery.verifier(), 44);
        }
    }

    private static void writeRecovery(FriendlyByteBuf b, Profile.Recovery r) {
        b.writeBoolean(r != null);
        if (r != null) {
            // Ungated records cannot be sent and fail with "LEGACY_RECOVERY".
            if (!r.gated()) throw new IllegalArgumentException("LEGACY_RECOVERY");
            b.m_130072_(r.publicKey(), 256).m_130072_(r.envelope(), 4096).m_130072_(r.gateSalt(), 24).m_130072_(r.verifier(), 44);
        }
    }

    private static Profile.Recovery readRecovery(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the four strings are read in the order
        // writeRecovery writes them: key, envelope, salt, verifier.
        return b.readBoolean() ? new Profile.Recovery(b.m_130136_(256), b.m_130136_(4096), b.m_130136_(24), b.m_130136_(44)) : null;
    }

    public static Challenge initialChallenge(UUID server, String name, Profile profile) {
        // A missing profile yields a free challenge with no fingerprints and no hint; an existing
        // profile lists fingerprints of all its keys and gets a hint only when its recovery is
        // gated. The full recovery block is left null.
        return new Challenge(server, Crypto.nonce(), name, profile == null ? null : profile.profileUuid(), profile == null, profile == null ? List.of() : profile.publicKeys().stream().map(Wire::fingerprint).toList(), null,
                profile != null && profile.recovery() != null && profile.recovery().gated() ? profile.recovery().publicKey() : null);
    }

    public static boolean isRecoveryRequest(FriendlyByteBuf buf) {
        // The reader index is restored in finally, even when a read throws, so the same buffer can
        // then go to recoveryPassword or proof.
        bounded(buf); int start = buf.readerIndex();
        try { return buf.m_130242_() == VERSION && buf.m_130136_(16).equals("RECOVER"); }
        finally { buf.readerIndex(start); }
    }

    public static FriendlyByteBuf encodePassword(char[] password) {
        // Validation runs before the password becomes a String and is written.
        AccountRecovery.validatePassword(password);
        return new FriendlyByteBuf(Unpooled.buffer()).m_130130_(VERSION).m_130072_("RECOVER", 16).m_130072_(new String(password), 128);
    }

    public static char[] recoveryPassword(FriendlyByteBuf buf) {
        bounded(buf);
        if (buf.m_130242_() != VERSION || !buf.m_130136_(16).equals("RECOVER")) throw new IllegalArgumentException("OPERATION");
        char[] password = buf.m_130136_(128).toCharArray();
        // On any failure the password array is zeroed before rethrowing; on success the caller
        // owns the array.
        try { end(buf); AccountRecovery.validatePassword(password); return password; }
        catch (RuntimeException exception) { Arrays.fill(password, '\0'); throw exception; }
    }

    /**
     * SHA-256 gives 32 bytes, which lowercase hex turns into 64 characters, matching the pattern
     * checked in challenge().
     */
    public static String fingerprint(String publicKey) { return HexFormat.of().formatHex(Crypto.sha256(Crypto.decodePublicKey(publicKey).getEncoded())); }

    public static String sessionHash(Challenge c, String publicKey) {
        // The operation is fixed to "PREMIUM_FOUR", and only digest bytes 0 to 19 are hex-encoded,
        // giving 40 characters.
        return HexFormat.of().formatHex(Crypto.sha256(Crypto.transcript(c.serverId(), c.nonce(), c.name(), "PREMIUM_FOUR", c.profileId(), publicKey)), 0, 20);
    }

    /**
     * A null buffer is treated the same as an oversized one.
     */
    private static void bounded(FriendlyByteBuf b) { if (b == null || b.readableBytes() > MAX_BYTES) throw new IllegalArgumentException("SIZE"); }
    private static void end(FriendlyByteBuf b) { if (b.isReadable()) throw new IllegalArgumentException("TRAILING"); }
    private Wire() {}
}
