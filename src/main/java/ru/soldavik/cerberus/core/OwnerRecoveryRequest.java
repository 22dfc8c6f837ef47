package ru.soldavik.cerberus.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

/**
 * The code a player sends to the project owner to have a key attached to a profile: the fields,
 * then an Ed25519 signature by that key, as one copyable line.
 */
public final class OwnerRecoveryRequest {
    private static final String PREFIX = "cerberus-owner-v1:";
    private static final byte[] DOMAIN = "ru.soldavik.cerberus/owner-recovery/v1".getBytes(StandardCharsets.UTF_8);

    private OwnerRecoveryRequest() {
    }

    /**
     * PREFIX + Base64url(payload | signature), where payload is the server id, the profile id,
     * the length-prefixed name and the length-prefixed wire-form public key, and the signature
     * covers the domain label followed by the payload.
     */
    public static String create(UUID serverId, UUID profileId, String name, String publicKey, PrivateKey privateKey) {
        Crypto.normalizeName(name);
        Crypto.decodePublicKey(publicKey);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.writeBytes(ByteBuffer.allocate(32)
                .putLong(serverId.getMostSignificantBits()).putLong(serverId.getLeastSignificantBits())
                .putLong(profileId.getMostSignificantBits()).putLong(profileId.getLeastSignificantBits()).array());
        field(payload, name.getBytes(StandardCharsets.UTF_8));
        field(payload, publicKey.getBytes(StandardCharsets.US_ASCII));
        byte[] fields = payload.toByteArray();
        byte[] signed = ByteBuffer.allocate(DOMAIN.length + fields.length).put(DOMAIN).put(fields).array();
        payload.writeBytes(Crypto.sign(Objects.requireNonNull(privateKey, "privateKey"), signed));
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray());
    }

    private static void field(ByteArrayOutputStream out, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(2).putShort((short) value.length).array());
        out.writeBytes(value);
    }
}
