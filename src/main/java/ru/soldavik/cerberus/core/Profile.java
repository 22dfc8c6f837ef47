package ru.soldavik.cerberus.core;

import java.util.List;
import java.util.UUID;

/**
 * A server's account: its profile id, the wire-form public keys allowed to log in, and the
 * password recovery record, which may be null.
 */
public record Profile(UUID profileUuid, List<String> publicKeys, Recovery recovery) {
    public Profile {
        publicKeys = List.copyOf(publicKeys);
    }

    /**
     * The private key of publicKey sealed under the account password (envelope), plus the gate
     * the server checks a RECOVER password against: Base64 of a 16-byte salt and of a 32-byte
     * verifier.
     */
    public record Recovery(String publicKey, String envelope, String gateSalt, String verifier) {
        public boolean gated() {
            return gateSalt != null && verifier != null;
        }
    }
}
