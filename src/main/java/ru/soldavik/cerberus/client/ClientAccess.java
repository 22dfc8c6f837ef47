/*
 * Client side of the login check: loads pinned server descriptors into the transport and answers
 * the server's custom login queries on the Wire channel. setup registers the screen-intent
 * supplier and the config screen, then loads descriptors on a daemon thread. query checks each
 * challenge against the TLS-pinned server and the local user on the Netty thread, then hands vault
 * work to worker tasks that are cancelled when the channel closes. answer picks the reply (key
 * proof, key rotation, recovery password, premium session join, registration or a user prompt),
 * and sendProof signs it over the challenge transcript. A recovery spans two queries: the password
 * goes out on the first and is parked on the channel until the recovery query arrives.
 */
package ru.soldavik.cerberus.client;

import com.google.gson.Gson;

import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import ru.soldavik.cerberus.Cerberus;
import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;
import ru.soldavik.cerberus.protocol.Wire;
import ru.soldavik.cerberus.transport.CerberusTransport;
import ru.soldavik.cerberus.transport.LogicalServerIntent;

// Настройки подключения читаются из config/cerberus/servers.json.
@Mod.EventBusSubscriber(modid = "cerberus", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientAccess {
    private ClientAccess() { }

    private static final LoginWorkers WORKERS = new LoginWorkers();
    private static final DescriptorDns DNS = new DescriptorDns(InetAddress::getAllByName);

    /**
     * Holds the first challenge and the password sent for it until the matching recovery query
     * arrives. clear() zeroes the array in place, so it must run once the attempt is used or
     * abandoned.
     */
    private record PasswordAttempt(Wire.Challenge initial, char[] password) {
        void clear() {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Per-channel slot for a parked recovery attempt. It is filled only by compareAndSet from null
     * and emptied by getAndSet(null), so it holds at most one attempt.
     */
    private static final AttributeKey<PasswordAttempt> PASSWORD = AttributeKey.valueOf("cerberus:recovery_password");
    /**
     * A concurrent set, so flags can be added and removed from different threads; remove() in
     * answer both tests and clears a flag.
     */
    private static final Set<UUID> FORCE_PREMIUM = ConcurrentHashMap.newKeySet();
    /**
     * Always replaced as a whole by an immutable list, so readers see either the old or the new
     * descriptor set.
     */
    private static volatile List<Endpoint> endpoints = List.of();

    public record Endpoint(String host, int port, UUID serverId, String sha256SpkiHex) { }

    public record Descriptor(int schema, List<Endpoint> servers) { }

    public static Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("cerberus");
    }

    private static volatile ClientVault vault;

    /**
     * Double-checked lazy creation. The volatile read lets the fast path skip the lock, and the
     * second null check under the lock stops two threads from creating two vaults over the same
     * keys directory.
     */
    public static ClientVault vault() {
        ClientVault current = vault;
        if (current == null) {
            synchronized (ClientAccess.class) {
                if (vault == null) vault = new ClientVault(directory().resolve("keys"));
                current = vault;
            }
        }
        return current;
    }

    public static List<Endpoint> endpoints() {
        return endpoints;
    }

    // Флаг одноразовый: снимается при следующем ответе на challenge этого сервера.
    public static void forcePremium(UUID serverId) {
        FORCE_PREMIUM.add(serverId);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The transport asks this supplier which endpoint the screen currently shown expects; it
        // yields null when that screen carries no intent.
        ClientTransport.setClientIntentSupplier(() ->
                Minecraft.m_91087_().f_91080_ instanceof LogicalServerIntent intent
                        ? intent.cerberus$expectedEndpoint() : null);
        // Экран настроек доступен из списка модов
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> new CerberusScreen(parent)));
        // File reading and DNS can block, so loading runs on a daemon thread that does not keep
        // the client alive. A failure is only logged.
        Thread loader = new Thread(() -> {
            try { loadDescriptors(); }
            catch (Exception e) {
                Cerberus.LOG.error("[Cerberus] Настройки подключения не загружены, проверь установку мода и необязательный config/cerberus/servers.json");
            }
        }, "Cerberus-client-descriptors");
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Synchronized so that overlapping reloads cannot interleave their clear and apply steps.
     */
    public static synchronized void loadDescriptors() throws Exception {
        Path source = directory().resolve("servers.json");
        // Сначала сбрасываем прежние настройки: при ошибке разбора не остаётся ни одного описания.
        endpoints = List.of();
        ClientTransport.configureClient(Map.of());
        ClientTransport.configureNamedClients(Map.of());
        Descriptor descriptor = new Gson().fromJson(DescriptorSource.read(source),
                Descriptor.class);
        // Каждое описание проверяется до применения; повтор адреса допустим только с тем же pin.
        if (descriptor == null || descriptor.schema() != 1 || descriptor.servers() == null
                || descriptor.servers().size() > 32) throw new IllegalArgumentException();
        // At this point the descriptor has schema exactly 1 (a missing field reads as 0 and is
        // rejected) and a server list of at most 32 entries.
        Map<String, CerberusTransport.ClientEndpoint> namedClients = new HashMap<>();
        List<DescriptorDns.Target> dnsTargets = new ArrayList<>();
        for (Endpoint endpoint : descriptor.servers()) {
            // Each entry needs a host of at most 253 characters, a port from 1 to 65535, a server
            // id and a pin of exactly 64 hex digits.
            if (endpoint == null || endpoint.host() == null || endpoint.host().length() > 253
                    || endpoint.port() < 1 || endpoint.port() > 65535 || endpoint.serverId() == null
                    || endpoint.sha256SpkiHex() == null
                    || !endpoint.sha256SpkiHex().matches("[0-9a-fA-F]{64}")) throw new IllegalArgumentException();
            CerberusTransport.ClientEndpoint configured =
                    new CerberusTransport.ClientEndpoint(endpoint.serverId(), endpoint.sha256SpkiHex());
            CerberusTransport.ClientEndpoint previous =
                    namedClients.put(CerberusTransport.namedEndpointKey(endpoint.host(), endpoint.port()),
                            configured);
            // Two entries for the same host and port pass only with equal server id and pin. Any
            // rejection throws before anything is applied, leaving the cleared state.
            if (previous != null && !previous.equals(configured)) throw new IllegalArgumentException();
            dnsTargets.add(new DescriptorDns.Target(endpoint.host(), endpoint.port(), configured));
        }
        // DNS-разрешение адресов ограничено двумя секундами
        ClientTransport.configureClient(Map.of());
        // Named entries and the endpoint list are applied before DNS, so a DNS conflict still
        // leaves connections by configured name working.
        ClientTransport.configureNamedClients(namedClients);
        endpoints = List.copyOf(descriptor.servers());
        try {
            // Only an IllegalArgumentException from resolution is absorbed; other exceptions reach
            // the caller with names already applied.
            ClientTransport.configureClient(DNS.resolve(dnsTargets, Duration.ofSeconds(2)));
        } catch (IllegalArgumentException conflict) {
            // Описания по имени сервера остаются в силе
            Cerberus.LOG.error("[Cerberus] DNS описаний конфликтует, подключайся по доверенному имени сервера");
        }
    }

    /**
     * Returns false only for other channels, so other handlers can take them. For this channel it
     * returns true even after a rejection, because the rejection disconnects.
     */
    public static boolean query(Connection connection, ClientboundCustomQueryPacket packet) {
        if (!packet.m_179811_().equals(Wire.CHANNEL)) return false;
        try {
            // Отвечаем только внутри доверенного TLS-канала
            if (!CerberusTransport.trustedTls(connection.channel())) throw new IllegalArgumentException();
            Wire.Challenge challenge = Wire.challenge(packet.m_179812_());
            // serverId из challenge должен совпадать с сервером, закреплённым за TLS-каналом
            if (!challenge.serverId().equals(CerberusTransport.serverId(connection.channel()))) {
                throw new IllegalArgumentException();
            }
            User user = Minecraft.m_91087_().m_91094_();
            // The challenge must name the locally signed-in user, compared ignoring case.
            if (!user.m_92546_().equalsIgnoreCase(challenge.name())) throw new IllegalArgumentException();
            // Повторный challenge после отправки пароля восстановления
            if (packet.m_134755_() == Wire.RECOVERY_QUERY) {
                // getAndSet(null) consumes the attempt, so a second recovery query on the same
                // channel finds nothing and is rejected.
                PasswordAttempt attempt = connection.channel().attr(PASSWORD).getAndSet(null);
                if (attempt == null) throw new IllegalArgumentException();
                try {
                    Wire.Challenge original = attempt.initial();
                    // The recovery challenge must carry the same profile, key fingerprints and
                    // recovery key as the challenge the password was sent for, so the password is
                    // used only for that account.
                    if (challenge.recovery() == null || !Objects.equals(challenge.profileId(), original.profileId())
                            || !challenge.keyFingerprints().equals(original.keyFingerprints())
                            || !Objects.equals(challenge.recoveryKey(), original.recoveryKey())) throw new IllegalArgumentException();
                    // The vault recovers the account key with the password, and the challenge is
                    // then answered like a normal one. The password is zeroed whether this
                    // succeeds or fails.
                    submit(connection, false, () -> {
                        try {
                            if (!connection.m_129536_()) return;
                            vault().recoverAccountKey(challenge.serverId(), challenge.name(), challenge.recovery(),
                                    attempt.password(), challenge.keyFingerprints());
                            answer(connection, packet.m_134755_(), challenge, user);
                        } catch (Exception e) {
                            failed(connection);
                        } finally {
                            attempt.clear();
                        }
                    });
                } catch (Exception e) {
                    // If a check or the scheduling fails before the worker takes over, the
                    // password is zeroed here before the disconnect.
                    attempt.clear();
                    throw e;
                }
            } else if (packet.m_134755_() == Wire.QUERY) {
                if (challenge.recovery() != null) throw new IllegalArgumentException();
                // Один канал может принять только один обычный challenge.
                AttributeKey<Boolean> answered = AttributeKey.valueOf("cerberus:client_answered");
                // setIfAbsent returns the previous value, so a non-null result means this is a
                // second normal query on the channel.
                if (connection.channel().attr(answered).setIfAbsent(true) != null) throw new IllegalArgumentException();
                // Работа с хранилищем ключей выполняется вне EventLoop Netty
                submit(connection, false, () -> answer(connection, packet.m_134755_(), challenge, user));
            } else throw new IllegalArgumentException();
        } catch (Exception e) {
            connection.m_129507_(Component.m_237113_("Цербер: проверка сервера отклонена, проверь доверенное описание подключения"));
        } finally {
            // The payload buffer is released after parsing on success or failure; the worker tasks
            // use only the parsed challenge.
            if (packet.m_179812_() != null && packet.m_179812_().refCnt() > 0) packet.m_179812_().release();
        }
        return true;
    }

    /**
     * Runs on a worker thread and exits early once the connection has closed or the task was
     * cancelled. Any exception ends in failed(), which disconnects.
     */
    private static void answer(Connection connection, int transaction, Wire.Challenge challenge, User user) {
        try {
            if (!connection.m_129536_() || Thread.currentThread().isInterrupted()) return;
            ClientVault.Identity primary = vault().getOrCreate(challenge.serverId(), challenge.name());
            // Отложенный ключ становится основным, как только сервер знает его отпечаток.
            Optional<ClientVault.Identity> pending = vault().pendingRotation(challenge.serverId(),
                    challenge.name(), primary);
            // Example: if the server already lists the pending key's fingerprint, the earlier
            // rotation reached it, so the pending key is promoted and no rotation is sent again.
            if (pending.isPresent() && challenge.keyFingerprints()
                    .contains(Wire.fingerprint(pending.get().publicKey()))) {
                primary = vault().confirmRotation(challenge.serverId(), challenge.name(), primary.publicKey(),
                        pending.get().publicKey());
                pending = Optional.empty();
            }
            boolean keyMatches = challenge.keyFingerprints().contains(Wire.fingerprint(primary.publicKey()));
            // A matching key with a pending rotation sends ROTATE. Both keys sign the same
            // transcript, built from the proof with empty signatures, which proves possession of
            // the old and the new key.
            if (keyMatches && pending.isPresent()) {
                ClientVault.Identity requested = pending.get();
                // Новая запись восстановления нужна, если на сервере её нет или она привязана к текущему ключу
                Profile.Recovery validRecovery = AccountFlow.upload(challenge, requested.publicKey(), true);
                boolean recoveryRequired = !challenge.hasRecovery()
                        || challenge.recoveryKey().equals(primary.publicKey());
                // If a fresh recovery record is needed but none could be prepared, the user is
                // asked to create one instead.
                if (!recoveryRequired || validRecovery != null) {
                    byte[] transcript = Wire.transcript(challenge,
                            new Wire.Proof("ROTATE", primary.publicKey(), new byte[0],
                                    requested.publicKey(), new byte[0], validRecovery));
                    Wire.Proof rotation = new Wire.Proof("ROTATE", primary.publicKey(),
                            Crypto.sign(primary.privateKey(), transcript), requested.publicKey(),
                            Crypto.sign(requested.privateKey(), transcript), validRecovery);
                    if (connection.m_129536_() && !Thread.currentThread().isInterrupted()) {
                        connection.m_129512_(new ServerboundCustomQueryPacket(transaction,
                                Wire.encode(rotation)));
                    }
                } else {
                    AccountFlow.prompt(connection, challenge, requested, AccountFlow.Mode.CREATE, true);
                }
                return;
            }
            // Premium requires an MSA account, the optional value present, and the second
            // joinServer argument non-null and longer than 16 characters.
            boolean premium = user.m_168638_() == User.Type.MSA && user.m_240411_().isPresent()
                    && user.m_92547_() != null && user.m_92547_().length() > 16;
            // The forced flag is consumed here on every path that reaches this line, even when a
            // prompt is shown instead.
            boolean forced = FORCE_PREMIUM.remove(challenge.serverId());
            boolean uploadPrepared = AccountFlow.upload(challenge, primary.publicKey()) != null;
            // Order matters: an unrecognised key on an account with recovery goes to password
            // recovery before the licence or registration checks, unless premium login is forced.
            if (!keyMatches && !forced && challenge.hasRecovery()) {
                // With no stored password the user is asked for one. Otherwise the password is
                // sent and the attempt is parked on the channel for the recovery query.
                char[] password = AccountFlow.takePassword(challenge);
                if (password == null) {
                    AccountFlow.prompt(connection, challenge, primary, AccountFlow.Mode.RECOVER, false);
                } else {
                    PasswordAttempt attempt = new PasswordAttempt(challenge, password);
                    // Only one attempt may be parked per channel; a second one is zeroed and
                    // rejected.
                    if (!connection.channel().attr(PASSWORD).compareAndSet(null, attempt)) {
                        attempt.clear();
                        throw new IllegalArgumentException();
                    }
                    // Пароль стирается из памяти при закрытии канала
                    connection.channel().closeFuture().addListener(done -> {
                        attempt.clear();
                        // compareAndSet empties the slot only if it still holds this attempt.
                        connection.channel().attr(PASSWORD).compareAndSet(attempt, null);
                    });
                    connection.m_129512_(new ServerboundCustomQueryPacket(transaction,
                            Wire.encodePassword(password)));
                }
                return;
            }
            // An unrecognised key is accepted only with premium login or on a server allowing free
            // registration; otherwise the licence prompt is shown.
            if (!keyMatches && !premium && !challenge.free()) {
                AccountFlow.prompt(connection, challenge, primary, AccountFlow.Mode.LICENSE, false);
                return;
            }
            // A server with no recovery record needs one uploaded with the proof; if none could be
            // prepared, the user is asked to create it.
            if (!challenge.hasRecovery() && !uploadPrepared) {
                AccountFlow.prompt(connection, challenge, primary, AccountFlow.Mode.CREATE, false);
                return;
            }
            String action;
            // Example: a matching key with no forced flag sends KEY, while a forced flag with
            // premium login skips KEY and goes through the session join even though the key
            // matches.
            if (keyMatches && !forced) {
                action = "KEY";
            } else {
                if (premium) {
                    // Запрос к сессионному серверу Mojang выполняется вне потока Netty.
                    ClientVault.Identity premiumPrimary = primary;
                    // The network worker does the session join, then sends a PREMIUM proof with
                    // the key captured before the task started.
                    submit(connection, true, () -> {
                        try {
                            if (!connection.m_129536_() || Thread.currentThread().isInterrupted()) return;
                            Minecraft.m_91087_().m_91108_().joinServer(
                                    user.m_92548_(), user.m_92547_(),
                                    Wire.sessionHash(challenge, premiumPrimary.publicKey()));
                            sendProof(connection, transaction, challenge, premiumPrimary, "PREMIUM");
                        } catch (Exception e) { failed(connection); }
                    });
                    return;
                }
                // Reaching this line means no matching key, no premium login and no free
                // registration; the exception ends in failed().
                if (!challenge.free()) throw new IllegalStateException("KEY_REQUIRED");
                action = "REGISTER";
            }
            sendProof(connection, transaction, challenge, primary, action);
        } catch (Exception e) {
            failed(connection);
        }
    }

    /**
     * Closing the channel cancels the task with interruption, which is why the tasks check the
     * interrupt flag before sending.
     */
    private static void submit(Connection connection, boolean network, Runnable task) {
        Future<?> future = WORKERS.submit(network, connection::m_129536_, task);
        connection.channel().closeFuture().addListener(done -> future.cancel(true));
    }

    private static void sendProof(Connection connection, int transaction, Wire.Challenge challenge,
                                  ClientVault.Identity identity, String action) {
        if (!connection.m_129536_() || Thread.currentThread().isInterrupted()) return;
        // A recovery record is attached only when the server has none yet.
        Profile.Recovery recoveryUpload = challenge.hasRecovery() ? null
                : AccountFlow.upload(challenge, identity.publicKey());
        // Подпись покрывает transcript challenge вместе с передаваемым доказательством
        Wire.Proof unsigned = new Wire.Proof(action, identity.publicKey(), new byte[0], null, null, recoveryUpload);
        // The signed proof equals the unsigned one except for the signature, so the same
        // transcript can be rebuilt to verify it.
        Wire.Proof proof = new Wire.Proof(action, identity.publicKey(),
                Crypto.sign(identity.privateKey(), Wire.transcript(challenge, unsigned)), null, null,
                recoveryUpload);
        if (connection.m_129536_()) {
            connection.m_129512_(new ServerboundCustomQueryPacket(transaction, Wire.encode(proof)));
        }
    }

    private static void failed(Connection connection) {
        // Disconnects with the retry and recovery instructions, but only while the connection is
        // still open.
        if (connection.m_129536_()) connection.m_129507_(Component.m_237113_("Цербер: не удалось подтвердить доступ\nПовтори вход или восстанови ключ через Моды → Цербер\nДля старого персонажа можно войти через Microsoft"));
    }
}
