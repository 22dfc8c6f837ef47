/*
 * Checks that a key proof signed over Wire.transcript of the challenge and the proof still
 * verifies after both pass through the wire encoding. It also checks that the same signature fails
 * against a challenge with a different nonce or player name.
 */
package ru.soldavik.cerberus.protocol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

import ru.soldavik.cerberus.core.AccountRecovery;
import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;

class WireProofTest {
    @Test
    void signedProofVerifiesAndTamperingFails() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String publicKey = Crypto.encodePublicKey(pair.getPublic());
        UUID server = UUID.randomUUID();
        Profile.Recovery recovery = AccountRecovery.seal(server, "Steve", publicKey, pair.getPrivate(), "correct horse".toCharArray());
        // The server's challenge, as the client reads it.
        Wire.Challenge challenge = Wire.initialChallenge(server, "Steve", new Profile(UUID.randomUUID(), List.of(publicKey), recovery));
        // The challenge goes through encode and decode, so the client signs the challenge as it
        // was read.
        Wire.Challenge read = Wire.challenge(Wire.encode(challenge));

        // Signed as ClientAccess.sendProof does.
        Wire.Proof unsigned = new Wire.Proof("KEY", publicKey, new byte[0], null, null, null);
        // The signature covers the proof with an empty signature, yet it verifies against the
        // received proof that carries it, so the transcript does not include the signature.
        Wire.Proof proof = new Wire.Proof("KEY", publicKey, Crypto.sign(pair.getPrivate(), Wire.transcript(read, unsigned)), null, null, null);
        FriendlyByteBuf encoded = Wire.encode(proof);
        Wire.Proof received = Wire.proof(encoded);
        // The buffer is released once the proof has been decoded from it.
        encoded.release();

        assertTrue(Crypto.verify(received.publicKey(), Wire.transcript(challenge, received), received.signature()));
        // Only the nonce differs here, and only the name below, and both make verification fail.
        Wire.Challenge otherNonce = new Wire.Challenge(server, Crypto.nonce(), "Steve", challenge.profileId(), false,
                challenge.keyFingerprints(), null, challenge.recoveryKey());
        Wire.Challenge otherName = new Wire.Challenge(server, challenge.nonce(), "Alex", challenge.profileId(), false,
                challenge.keyFingerprints(), null, challenge.recoveryKey());
        assertFalse(Crypto.verify(received.publicKey(), Wire.transcript(otherNonce, received), received.signature()));
        assertFalse(Crypto.verify(received.publicKey(), Wire.transcript(otherName, received), received.signature()));
    }
}
