package ru.soldavik.cerberus.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password protection of account keys: an envelope (PBKDF2-HMAC-SHA256 with its own salt, then
 * AES-GCM) and a gate the server can check a password against without opening the envelope. The
 * two derivations use different salts and labels, so the verifier reveals nothing of the
 * envelope key.
 */
public final class AccountRecovery {
    private static final String VERSION = "v1:";
    private static final int ITERATIONS = 100_000;
    private static final int SALT_BYTES = 16, IV_BYTES = 12, TAG_BITS = 128;
    private static final byte[] ENVELOPE_LABEL = "ru.soldavik.cerberus/envelope/v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GATE_LABEL = "ru.soldavik.cerberus/gate/v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRecovery() {
    }

    public static void validatePassword(char[] password) {
        if (password == null || password.length < 8 || password.length > 128) throw new IllegalArgumentException("PASSWORD");
    }

    /** A gated recovery holding privateKey, bound to this server and account name. */
    public static Profile.Recovery seal(UUID serverId, String name, String publicKey, PrivateKey privateKey, char[] password) {
        validatePassword(password);
        byte[] encoded = privateKey.getEncoded();
        try {
            String envelope = encrypt(encoded, recoveryContext(serverId, name), password);
            byte[] gateSalt = random(SALT_BYTES);
            return new Profile.Recovery(publicKey, envelope, Base64.getEncoder().encodeToString(gateSalt),
                    Base64.getEncoder().encodeToString(gate(password, gateSalt)));
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /** Opens the envelope of seal(); a wrong password or another account fails. */
    public static PrivateKey open(UUID serverId, String name, Profile.Recovery recovery, char[] password) {
        byte[] encoded = decrypt(recovery.envelope(), recoveryContext(serverId, name), password);
        try {
            return Crypto.decodePrivateKey(encoded);
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /** The server's check of a RECOVER password, comparing verifiers in constant time. */
    public static boolean checkPassword(Profile.Recovery recovery, char[] password) {
        if (recovery == null || !recovery.gated() || password == null) return false;
        try {
            byte[] expected = Base64.getDecoder().decode(recovery.verifier());
            return MessageDigest.isEqual(expected, gate(password, Base64.getDecoder().decode(recovery.gateSalt())));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Encrypts data under the password as "v1:" + Base64(salt | iv | ciphertext and tag); the
     * context is authenticated, so the text opens only for the same context.
     */
    public static String encrypt(byte[] data, byte[] context, char[] password) {
        validatePassword(password);
        byte[] salt = random(SALT_BYTES), iv = random(IV_BYTES);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive(password, ENVELOPE_LABEL, salt), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(context);
            byte[] sealed = cipher.doFinal(data);
            return VERSION + Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(salt.length + iv.length + sealed.length).put(salt).put(iv).put(sealed).array());
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The data of encrypt(); a wrong password, context or damaged text is an IllegalArgumentException. */
    public static byte[] decrypt(String envelope, byte[] context, char[] password) {
        validatePassword(password);
        if (envelope == null || !envelope.startsWith(VERSION)) throw new IllegalArgumentException("ENVELOPE");
        byte[] raw = Base64.getDecoder().decode(envelope.substring(VERSION.length()));
        if (raw.length < SALT_BYTES + IV_BYTES + TAG_BITS / 8) throw new IllegalArgumentException("ENVELOPE");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(derive(password, ENVELOPE_LABEL, Arrays.copyOf(raw, SALT_BYTES)), "AES"),
                    new GCMParameterSpec(TAG_BITS, raw, SALT_BYTES, IV_BYTES));
            cipher.updateAAD(context);
            return cipher.doFinal(raw, SALT_BYTES + IV_BYTES, raw.length - SALT_BYTES - IV_BYTES);
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("ENVELOPE", exception);
        }
    }

    private static byte[] recoveryContext(UUID serverId, String name) {
        return ("ru.soldavik.cerberus/recovery/v1|" + serverId + "|" + Crypto.normalizeName(name))
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] gate(char[] password, byte[] gateSalt) {
        return derive(password, GATE_LABEL, gateSalt);
    }

    /** PBKDF2-HMAC-SHA256 to 32 bytes over label | salt. */
    private static byte[] derive(char[] password, byte[] label, byte[] salt) {
        byte[] labelled = ByteBuffer.allocate(label.length + salt.length).put(label).put(salt).array();
        PBEKeySpec spec = new PBEKeySpec(password, labelled, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
