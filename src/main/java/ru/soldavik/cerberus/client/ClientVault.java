package ru.soldavik.cerberus.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import ru.soldavik.cerberus.core.AccountRecovery;
import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;
import ru.soldavik.cerberus.protocol.Wire;

/**
 * Account keys of this computer, one per server and name: keysDir/{serverId}/{name}.key, with a
 * prepared replacement in {name}.pending. Files are replaced atomically.
 */
public final class ClientVault {
    private static final int VERSION = 1;
    private static final int MAX_FILE_BYTES = 16384;
    private static final byte[] BACKUP_CONTEXT = "ru.soldavik.cerberus/key-backup/v1".getBytes(StandardCharsets.UTF_8);
    private static final Gson GSON = new Gson();

    private final Path keysDir;

    public record Identity(String publicKey, PrivateKey privateKey) { }

    public record IdentityInfo(UUID serverId, String name, String publicKey) { }

    /**
     * Stored form of a key, also the content of a backup. replaces is set only on a pending
     * rotation and names the primary key it replaces.
     */
    private record KeyFile(int version, UUID serverId, String name, String publicKey, String privateKey, String replaces) { }

    private record Loaded(IdentityInfo info, Identity identity, String replaces) { }

    public ClientVault(Path keysDir) {
        this.keysDir = Objects.requireNonNull(keysDir, "keysDir");
    }

    public synchronized Optional<Identity> find(UUID serverId, String name) {
        return load(primary(serverId, name), serverId, name).map(Loaded::identity);
    }

    public synchronized Identity getOrCreate(UUID serverId, String name) {
        Optional<Identity> existing = find(serverId, name);
        if (existing.isPresent()) return existing.get();
        Identity created = generate();
        write(primary(serverId, name), keyFile(serverId, name, created, null));
        return created;
    }

    /**
     * Creates the replacement next to the primary key. A replacement already prepared for the same
     * primary is kept, because the server may have seen it already.
     */
    public synchronized Identity prepareRotation(UUID serverId, String name) {
        Identity current = find(serverId, name).orElseThrow(() -> new VaultException("No key to replace"));
        Optional<Identity> prepared = pendingRotation(serverId, name, current);
        if (prepared.isPresent()) return prepared.get();
        Identity replacement = generate();
        write(pending(serverId, name), keyFile(serverId, name, replacement, current.publicKey()));
        return replacement;
    }

    /** The prepared replacement of primary; one left over from another key is ignored. */
    public synchronized Optional<Identity> pendingRotation(UUID serverId, String name, Identity primary) {
        return load(pending(serverId, name), serverId, name)
                .filter(loaded -> primary.publicKey().equals(loaded.replaces()))
                .map(Loaded::identity);
    }

    /** Makes the replacement the primary key once the server lists it, and returns it. */
    public synchronized Identity confirmRotation(UUID serverId, String name, String oldPublicKey, String newPublicKey) {
        Identity current = find(serverId, name).orElseThrow(() -> new VaultException("No key to replace"));
        if (!current.publicKey().equals(oldPublicKey)) throw new VaultException("The key changed during rotation");
        Identity replacement = pendingRotation(serverId, name, current)
                .filter(pending -> pending.publicKey().equals(newPublicKey))
                .orElseThrow(() -> new VaultException("No matching replacement key"));
        write(primary(serverId, name), keyFile(serverId, name, replacement, null));
        try {
            Files.deleteIfExists(pending(serverId, name));
        } catch (IOException ignored) {
            // A leftover pending file no longer matches the primary key and is ignored.
        }
        return replacement;
    }

    /** Writes a password-encrypted backup of the primary key with its server and name. */
    public synchronized void exportKey(UUID serverId, String name, Path file, char[] password) {
        AccountRecovery.validatePassword(password);
        Identity current = find(serverId, name).orElseThrow(() -> new VaultException("No key to export"));
        byte[] json = GSON.toJson(keyFile(serverId, name, current, null)).getBytes(StandardCharsets.UTF_8);
        try {
            writeText(file, AccountRecovery.encrypt(json, BACKUP_CONTEXT, password) + "\n");
        } finally {
            Arrays.fill(json, (byte) 0);
        }
    }

    public synchronized IdentityInfo inspectBackup(Path file, char[] password) {
        return readBackup(file, password).info();
    }

    /**
     * Makes the backup's key the primary one. A different local key is replaced only with
     * overwrite, and its file is kept aside.
     */
    public synchronized void importKey(Path file, char[] password, boolean overwrite, IdentityInfo expected) {
        Loaded backup = readBackup(file, password);
        if (!backup.info().equals(expected)) throw new VaultException("The backup changed since it was checked");
        install(backup.info().serverId(), backup.info().name(), backup.identity(), overwrite);
    }

    /** A gated recovery of identity's private key under the account password. */
    public synchronized Profile.Recovery exportAccountRecovery(UUID serverId, String name, Identity identity, char[] password) {
        return AccountRecovery.seal(serverId, name, identity.publicKey(), identity.privateKey(), password);
    }

    /**
     * Opens the server's recovery with the password and makes its key the local primary one,
     * keeping a different previous key aside.
     */
    public synchronized void recoverAccountKey(UUID serverId, String name, Profile.Recovery recovery, char[] password,
                                               List<String> keyFingerprints) {
        if (recovery == null || !keyFingerprints.contains(Wire.fingerprint(recovery.publicKey()))) {
            throw new VaultException("The recovery key is not listed by the server");
        }
        Identity recovered;
        try {
            recovered = new Identity(recovery.publicKey(), AccountRecovery.open(serverId, name, recovery, password));
        } catch (IllegalArgumentException exception) {
            throw new VaultException("The recovery did not open", exception);
        }
        if (!matches(recovered)) throw new VaultException("The recovered key does not match the recovery");
        install(serverId, name, recovered, true);
    }

    /** The primary identity whose public key is the one the owner is asked to attach. */
    public synchronized Identity prepareOwnerRecovery(UUID serverId, String name, String publicKey) {
        return find(serverId, name).filter(identity -> identity.publicKey().equals(publicKey))
                .orElseThrow(() -> new VaultException("The local key changed"));
    }

    private void install(UUID serverId, String name, Identity identity, boolean overwrite) {
        Path path = primary(serverId, name);
        if (Files.exists(path)) {
            boolean same;
            try {
                same = find(serverId, name).map(current -> current.publicKey().equals(identity.publicKey())).orElse(false);
            } catch (VaultException unreadable) {
                same = false;
            }
            if (!same) {
                if (!overwrite) throw new VaultException("A different key exists for this account");
                try {
                    Files.move(path, path.resolveSibling(path.getFileName() + ".previous-" + System.currentTimeMillis()));
                } catch (IOException exception) {
                    throw new VaultException("The previous key could not be kept", exception);
                }
            }
        }
        write(path, keyFile(serverId, name, identity, null));
    }

    private Loaded readBackup(Path file, char[] password) {
        byte[] json = null;
        try {
            json = AccountRecovery.decrypt(readText(file).strip(), BACKUP_CONTEXT, password);
            return parse(new String(json, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            throw new VaultException("The backup could not be read", exception);
        } finally {
            if (json != null) Arrays.fill(json, (byte) 0);
        }
    }

    private Optional<Loaded> load(Path path, UUID serverId, String name) {
        if (!Files.exists(path)) return Optional.empty();
        try {
            Loaded loaded = parse(readText(path));
            // A file must belong to the place it is stored at.
            if (!loaded.info().serverId().equals(serverId) || !loaded.info().name().equals(Crypto.normalizeName(name))) {
                throw new IllegalArgumentException("KEY_FILE");
            }
            return Optional.of(loaded);
        } catch (IOException | RuntimeException exception) {
            throw new VaultException("The key file could not be read: " + path.getFileName(), exception);
        }
    }

    private static Loaded parse(String json) {
        KeyFile file = GSON.fromJson(json, KeyFile.class);
        if (file == null || file.version() != VERSION || file.serverId() == null
                || !Crypto.normalizeName(file.name()).equals(file.name())) throw new IllegalArgumentException("KEY_FILE");
        Crypto.decodePublicKey(file.publicKey());
        PrivateKey privateKey = Crypto.decodePrivateKey(Base64.getDecoder().decode(file.privateKey()));
        return new Loaded(new IdentityInfo(file.serverId(), file.name(), file.publicKey()),
                new Identity(file.publicKey(), privateKey), file.replaces());
    }

    private static KeyFile keyFile(UUID serverId, String name, Identity identity, String replaces) {
        return new KeyFile(VERSION, serverId, Crypto.normalizeName(name), identity.publicKey(),
                Base64.getEncoder().encodeToString(identity.privateKey().getEncoded()), replaces);
    }

    private static Identity generate() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            return new Identity(Crypto.encodePublicKey(pair.getPublic()), pair.getPrivate());
        } catch (GeneralSecurityException exception) {
            throw new VaultException("Ed25519 is unavailable", exception);
        }
    }

    /** Whether the private key signs for the public key. */
    private static boolean matches(Identity identity) {
        byte[] probe = Crypto.nonce();
        return Crypto.verify(identity.publicKey(), probe, Crypto.sign(identity.privateKey(), probe));
    }

    private Path primary(UUID serverId, String name) {
        return keysDir.resolve(serverId.toString()).resolve(Crypto.normalizeName(name) + ".key");
    }

    private Path pending(UUID serverId, String name) {
        return keysDir.resolve(serverId.toString()).resolve(Crypto.normalizeName(name) + ".pending");
    }

    private static void write(Path path, KeyFile file) {
        writeText(path, GSON.toJson(file));
    }

    /** Writes through a temporary file in the same folder, then moves it over the target. */
    private static void writeText(Path target, String text) {
        try {
            Path folder = target.toAbsolutePath().getParent();
            Files.createDirectories(folder);
            // A new temporary file is readable by its owner only where the file system allows.
            Path temp = Files.createTempFile(folder, ".cerberus-", ".tmp");
            try {
                Files.writeString(temp, text, StandardCharsets.UTF_8);
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (IOException exception) {
            throw new VaultException("The file could not be written: " + target.getFileName(), exception);
        }
    }

    private static String readText(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            byte[] bytes = input.readNBytes(MAX_FILE_BYTES + 1);
            if (bytes.length > MAX_FILE_BYTES) throw new IOException("File too large");
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
