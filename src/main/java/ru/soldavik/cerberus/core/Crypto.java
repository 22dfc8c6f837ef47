package ru.soldavik.cerberus.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Ed25519 keys, signatures and the signed login transcript. */
public final class Crypto {
    private static final String TRANSCRIPT_DOMAIN = "ru.soldavik.cerberus/transcript/v1";
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** A valid Minecraft name in lower case, the form accounts are keyed by. */
    public static String normalizeName(String name) {
        if (name == null || !NAME.matcher(name).matches()) throw new IllegalArgumentException("NAME");
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * The wire form is standard Base64 of the X.509 SubjectPublicKeyInfo. Only the canonical
     * encoding is accepted, so one key has exactly one wire form and string comparisons hold.
     */
    public static PublicKey decodePublicKey(String value) {
        if (value == null) throw new IllegalArgumentException("PUBLIC_KEY");
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(value)));
            if (!encodePublicKey(key).equals(value)) throw new IllegalArgumentException("PUBLIC_KEY");
            return key;
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            throw new IllegalArgumentException("PUBLIC_KEY", exception);
        }
    }

    public static String encodePublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /** An Ed25519 private key from its PKCS#8 encoding. */
    public static PrivateKey decodePrivateKey(byte[] pkcs8) {
        try {
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("PRIVATE_KEY", exception);
        }
    }

    /**
     * Every field is length-prefixed after a fixed domain label. The name is committed normalized
     * and the public key as its decoded encoding; a flag marks whether a profile id follows.
     */
    public static byte[] transcript(UUID serverId, byte[] nonce, String name, String operation, UUID profileId, String publicKey) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, TRANSCRIPT_DOMAIN.getBytes(StandardCharsets.UTF_8));
        field(out, uuid(Objects.requireNonNull(serverId, "serverId")));
        field(out, Objects.requireNonNull(nonce, "nonce"));
        field(out, normalizeName(name).getBytes(StandardCharsets.UTF_8));
        field(out, Objects.requireNonNull(operation, "operation").getBytes(StandardCharsets.UTF_8));
        out.write(profileId != null ? 1 : 0);
        if (profileId != null) field(out, uuid(profileId));
        field(out, decodePublicKey(publicKey).getEncoded());
        return out.toByteArray();
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static byte[] nonce() {
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    /** An Ed25519 signature, always 64 bytes. */
    public static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("SIGN", exception);
        }
    }

    /** False for a wrong signature and for a malformed key or signature. */
    public static boolean verify(String publicKey, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(decodePublicKey(publicKey));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    private static byte[] uuid(UUID value) {
        return ByteBuffer.allocate(16).putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits()).array();
    }

    private static void field(ByteArrayOutputStream out, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
        out.writeBytes(value);
    }
}
