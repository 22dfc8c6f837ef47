/*
 * Checks name normalization, public key decoding and password length rules, and that an owner
 * recovery code is signed by the given Ed25519 key over a fixed domain string followed by the
 * encoded fields.
 */
package ru.soldavik.cerberus.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CryptoTest {
    @Test
    void namesKeysAndPasswordsChecked() throws Exception {
        assertEquals("steve_1", Crypto.normalizeName("Steve_1"));
        // Refused: 2 characters, 17 characters, a hyphen, non-Latin letters and null.
        for (String bad : new String[] {"ab", "seventeen_letters", "bad-name", "Стив", null}) {
            assertThrows(IllegalArgumentException.class, () -> Crypto.normalizeName(bad));
        }
        // A well-formed X25519 public key is still refused, so decodePublicKey checks the key type
        // and not just the encoding.
        String x25519 = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded());
        for (String bad : new String[] {x25519, "not base64!", null}) {
            assertThrows(IllegalArgumentException.class, () -> Crypto.decodePublicKey(bad));
        }
        assertDoesNotThrow(() -> AccountRecovery.validatePassword("12345678".toCharArray()));
        // Eight characters pass, while seven, a 129-element array and null are refused.
        for (char[] bad : new char[][] {"1234567".toCharArray(), new char[129], null}) {
            assertThrows(IllegalArgumentException.class, () -> AccountRecovery.validatePassword(bad));
        }
    }

    @Test
    void ownerRecoveryCodeSignedByTheKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String publicKey = Crypto.encodePublicKey(pair.getPublic());
        String code = OwnerRecoveryRequest.create(UUID.randomUUID(), UUID.randomUUID(), "Steve", publicKey, pair.getPrivate());
        assertTrue(code.matches("cerberus-owner-v1:[A-Za-z0-9_-]+"));
        // After the colon comes base64url of the fields followed by a 64-byte signature, and the
        // signed bytes are the domain string followed by those fields.
        byte[] raw = Base64.getUrlDecoder().decode(code.substring(code.indexOf(':') + 1));
        byte[] fields = Arrays.copyOf(raw, raw.length - 64);
        byte[] domain = "ru.soldavik.cerberus/owner-recovery/v1".getBytes(StandardCharsets.UTF_8);
        byte[] signed = ByteBuffer.allocate(domain.length + fields.length).put(domain).put(fields).array();
        assertTrue(Crypto.verify(publicKey, signed, Arrays.copyOfRange(raw, raw.length - 64, raw.length)));
    }
}
