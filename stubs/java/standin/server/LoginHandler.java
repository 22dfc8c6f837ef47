// Part of the stand-in game server (a game's server, not rebuilt): one client's login through the
// project's own Wire: the challenge, then a KEY, REGISTER, PREMIUM or ROTATE proof, or a RECOVER
// password answered by the repeat challenge with the account's recovery.
package standin.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.handshake.ServerHandshakePacketListener;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.network.protocol.login.ServerLoginPacketListener;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

import ru.soldavik.cerberus.core.AccountRecovery;
import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;
import ru.soldavik.cerberus.protocol.Wire;

final class LoginHandler implements ServerHandshakePacketListener, ServerLoginPacketListener {
    private final GameServer server;
    private final Connection connection;
    private String name;
    private Wire.Challenge challenge;

    LoginHandler(GameServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    @Override
    public void handleIntention(ClientIntentionPacket packet) {
        // A vanilla server also accepts the status intention used for server-list pings; here
        // every intention other than login is disconnected.
        if (packet.m_134735_() != ConnectionProtocol.LOGIN) connection.m_129507_(Component.m_237113_("Только вход"));
    }

    @Override
    public void handleHello(ServerboundHelloPacket packet) {
        server.execute(() -> {
            try {
                Crypto.normalizeName(packet.name());
                name = packet.name();
                challenge = Wire.initialChallenge(server.id(), name, server.profiles().get(name));
                // Where vanilla answers the hello with an encryption request or a login success,
                // this server sends the project's challenge as a custom login query.
                connection.m_129512_(new ClientboundCustomQueryPacket(Wire.QUERY, Wire.CHANNEL, Wire.encode(challenge)));
            } catch (RuntimeException exception) {
                refuse("Недопустимый ник");
            }
        });
    }

    @Override
    public void handleCustomQueryPacket(ServerboundCustomQueryPacket packet) {
        server.execute(() -> {
            try {
                if (challenge == null || packet.data() == null) refuse("Для входа нужен мод Цербер");
                else if (packet.transactionId() == Wire.QUERY && challenge.recovery() == null && Wire.isRecoveryRequest(packet.data())) recover(packet.data());
                else if (packet.transactionId() == (challenge.recovery() == null ? Wire.QUERY : Wire.RECOVERY_QUERY)) prove(Wire.proof(packet.data()));
                else refuse("Цербер: неожиданный ответ");
            } catch (RuntimeException exception) {
                refuse("Цербер: вход отклонён");
            }
        });
    }

    private void recover(FriendlyByteBuf data) {
        char[] password = Wire.recoveryPassword(data);
        Profile profile = server.profiles().get(name);
        if (profile == null || profile.recovery() == null || !profile.recovery().gated() || !AccountRecovery.checkPassword(profile.recovery(), password)) {
            refuse("Цербер: пароль не подошёл");
            return;
        }
        challenge = new Wire.Challenge(server.id(), Crypto.nonce(), name, profile.profileUuid(), false,
                profile.publicKeys().stream().map(Wire::fingerprint).toList(), profile.recovery());
        connection.m_129512_(new ClientboundCustomQueryPacket(Wire.RECOVERY_QUERY, Wire.CHANNEL, Wire.encode(challenge)));
    }

    private void prove(Wire.Proof proof) {
        Profile profile = server.profiles().get(name);
        byte[] transcript = Wire.transcript(challenge, proof);
        if (!Crypto.verify(proof.publicKey(), transcript, proof.signature())) throw new IllegalArgumentException("SIGNATURE");
        boolean known = profile != null && profile.publicKeys().contains(proof.publicKey());
        Profile.Recovery recovery = proof.recovery() != null ? proof.recovery() : profile == null ? null : profile.recovery();
        Profile updated = switch (proof.operation()) {
            case "KEY" -> {
                if (!known) throw new IllegalArgumentException("KEY");
                yield new Profile(profile.profileUuid(), profile.publicKeys(), recovery);
            }
            case "REGISTER" -> {
                if (!challenge.free() || profile != null) throw new IllegalArgumentException("TAKEN");
                yield new Profile(UUID.randomUUID(), List.of(proof.publicKey()), recovery);
            }
            case "PREMIUM" -> {
                if (!server.signIn().hasJoined(name, Wire.sessionHash(challenge, proof.publicKey()))) throw new IllegalArgumentException("SESSION");
                List<String> keys = new ArrayList<>(profile == null ? List.of() : profile.publicKeys());
                if (!keys.contains(proof.publicKey())) keys.add(proof.publicKey());
                yield new Profile(profile == null ? UUID.randomUUID() : profile.profileUuid(), keys, recovery);
            }
            default -> {
                if (!known || !Crypto.verify(proof.replacementPublicKey(), transcript, proof.replacementSignature())) throw new IllegalArgumentException("ROTATION");
                List<String> keys = new ArrayList<>(profile.publicKeys());
                keys.set(keys.indexOf(proof.publicKey()), proof.replacementPublicKey());
                yield new Profile(profile.profileUuid(), keys, recovery);
            }
        };
        server.profiles().put(name, updated);
        System.out.println("[Сервер] " + name + ": " + proof.operation());
        server.join(connection, new GameProfile(updated.profileUuid(), name));
    }

    private void refuse(String reason) {
        System.out.println("[Сервер] " + name + " не вошёл: " + reason);
        connection.m_129512_(new ClientboundLoginDisconnectPacket(Component.m_237113_(reason)));
        connection.channel().close();
    }

    @Override
    public void m_7026_(Component reason) {
    }
}
