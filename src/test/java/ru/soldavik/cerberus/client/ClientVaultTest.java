/*
 * Checks ClientVault, which stores keys per server UUID and lowercased player name in a
 * subdirectory named after the server, with a name.key file per identity. The tests cover keys
 * that persist and are found in any letter case, a corrupt key file reported as VaultException,
 * and password-protected backups that can be inspected, imported into an empty vault, or imported
 * over an existing key only when forced, which keeps the old file under a previous- name. They
 * also cover two-step key rotation and recovery data sealed with a password. Each test works in
 * its own temp directories, so vaults never share files.
 */
package ru.soldavik.cerberus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldavik.cerberus.core.AccountRecovery;
import ru.soldavik.cerberus.core.Profile;
import ru.soldavik.cerberus.protocol.Wire;

class ClientVaultTest {
    /**
     * A fixed UUID, so the test knows the directory name it writes a corrupt key file into.
     */
    private static final UUID SERVER = UUID.fromString("7d2c5a8e-3f1b-4c6d-9e0a-1b2c3d4e5f60");

    @TempDir
    Path dir;

    /**
     * A new array is built on each call, so one use cannot affect another.
     */
    private static char[] password() {
        return "correct horse".toCharArray();
    }

    private static char[] wrong() {
        return "wrong password".toCharArray();
    }

    @Test
    void keyCreatedAndFoundAgain() throws IOException {
        ClientVault.Identity created = new ClientVault(dir).getOrCreate(SERVER, "Steve");
        // A second instance on the same directory finds the key, so the key was written to disk.
        ClientVault reopened = new ClientVault(dir);
        assertEquals(created.publicKey(), reopened.find(SERVER, "steve").orElseThrow().publicKey());
        assertEquals(created.publicKey(), reopened.getOrCreate(SERVER, "STEVE").publicKey());
        assertTrue(reopened.find(UUID.randomUUID(), "Steve").isEmpty());
        // find for "Alex" reads alex.key because names are lowercased, and the broken JSON makes
        // it throw rather than return empty.
        Files.writeString(dir.resolve(SERVER.toString()).resolve("alex.key"), "{broken");
        assertThrows(VaultException.class, () -> reopened.find(SERVER, "Alex"));
    }

    @Test
    void backupExportedInspectedAndImported() throws IOException {
        ClientVault source = new ClientVault(dir.resolve("a"));
        ClientVault.Identity key = source.getOrCreate(SERVER, "Steve");
        Path backup = dir.resolve("steve.backup");
        source.exportKey(SERVER, "Steve", backup, password());
        // The wrong password makes inspection fail.
        assertThrows(VaultException.class, () -> source.inspectBackup(backup, wrong()));
        ClientVault.IdentityInfo info = source.inspectBackup(backup, password());
        // The reported name is lowercased, as stored.
        assertEquals(new ClientVault.IdentityInfo(SERVER, "steve", key.publicKey()), info);

        ClientVault fresh = new ClientVault(dir.resolve("b"));
        fresh.importKey(backup, password(), false, info);
        assertEquals(key.publicKey(), fresh.find(SERVER, "Steve").orElseThrow().publicKey());

        ClientVault other = new ClientVault(dir.resolve("c"));
        other.getOrCreate(SERVER, "Steve");
        // Without the overwrite flag, importing over an existing key fails. With it, the key is
        // replaced and exactly one steve.key.previous- file remains.
        assertThrows(VaultException.class, () -> other.importKey(backup, password(), false, info));
        other.importKey(backup, password(), true, info);
        assertEquals(key.publicKey(), other.find(SERVER, "Steve").orElseThrow().publicKey());
        try (Stream<Path> files = Files.list(dir.resolve("c").resolve(SERVER.toString()))) {
            assertEquals(1, files.filter(file -> file.getFileName().toString().startsWith("steve.key.previous-")).count());
        }
    }

    @Test
    void rotationPreparedAndConfirmed() {
        ClientVault vault = new ClientVault(dir);
        // Rotation needs an existing primary key to start from.
        assertThrows(VaultException.class, () -> vault.prepareRotation(SERVER, "Steve"));
        ClientVault.Identity primary = vault.getOrCreate(SERVER, "Steve");
        ClientVault.Identity replacement = vault.prepareRotation(SERVER, "Steve");
        // The pending replacement can be found for the current primary, and after confirmation it
        // becomes the current key and nothing is pending.
        assertEquals(replacement.publicKey(), vault.pendingRotation(SERVER, "Steve", primary).orElseThrow().publicKey());
        assertEquals(replacement.publicKey(), vault.confirmRotation(SERVER, "Steve", primary.publicKey(), replacement.publicKey()).publicKey());
        ClientVault.Identity current = vault.find(SERVER, "Steve").orElseThrow();
        assertEquals(replacement.publicKey(), current.publicKey());
        assertTrue(vault.pendingRotation(SERVER, "Steve", current).isEmpty());
    }

    @Test
    void accountRecoverySealedAndRecovered() {
        ClientVault.Identity key = new ClientVault(dir.resolve("a")).getOrCreate(SERVER, "Steve");
        Profile.Recovery recovery = new ClientVault(dir.resolve("a")).exportAccountRecovery(SERVER, "Steve", key, password());
        assertTrue(AccountRecovery.checkPassword(recovery, password()));
        assertFalse(AccountRecovery.checkPassword(recovery, wrong()));

        ClientVault fresh = new ClientVault(dir.resolve("b"));
        List<String> fingerprints = List.of(Wire.fingerprint(key.publicKey()));
        // Recovery fails with the wrong password and also with an empty fingerprint list, so the
        // recovered key's fingerprint must be among those given.
        assertThrows(VaultException.class, () -> fresh.recoverAccountKey(SERVER, "Steve", recovery, wrong(), fingerprints));
        assertThrows(VaultException.class, () -> fresh.recoverAccountKey(SERVER, "Steve", recovery, password(), List.of()));
        fresh.recoverAccountKey(SERVER, "Steve", recovery, password(), fingerprints);
        assertEquals(key.publicKey(), fresh.find(SERVER, "Steve").orElseThrow().publicKey());
    }
}
