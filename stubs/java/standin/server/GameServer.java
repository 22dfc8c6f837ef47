// The stand-in game server (a game's server, not rebuilt): a Netty server on this machine behind
// TLS 1.3 with its own key, the login through the project's Wire (LoginHandler), accounts in a file in
// its folder, the play side of cerberus:skins through the project's SkinNetwork, and the sign-in stand-in.
// Usage: GameServer [--dir server] [--host 127.0.0.1] [--port 25565] [--session-port 25580] [--server-id UUID]
package standin.server;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.network.SkinNetwork;
import ru.soldavik.cerberus.skin.SkinPng;
import ru.soldavik.cerberus.skin.SkinRecord;
import ru.soldavik.cerberus.transport.CerberusTransport;

public final class GameServer implements SkinNetwork.SideHandlers {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Server thread"));
    private final Map<UUID, ServerPlayer> players = new HashMap<>();
    private final Map<UUID, SkinRecord> skins = new HashMap<>();
    private final UUID id;
    private final Profiles profiles;
    private final SignIn signIn;

    private GameServer(UUID id, Profiles profiles, SignIn signIn) {
        this.id = id;
        this.profiles = profiles;
        this.signIn = signIn;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int index = 0; index + 1 < args.length; index += 2) options.put(args[index].replaceFirst("^--", ""), args[index + 1]);
        Path dir = Files.createDirectories(Path.of(options.getOrDefault("dir", "server")));
        String host = options.getOrDefault("host", "127.0.0.1");
        UUID id = UUID.fromString(options.getOrDefault("server-id", defaultServerId()));
        GameServer server = new GameServer(id, new Profiles(dir.resolve("profiles.json")), new SignIn(host, Integer.parseInt(options.getOrDefault("session-port", "25580"))));
        SkinNetwork.init(true);
        SkinNetwork.installHandlers(server);

        KeyStore store = keyStore(dir.resolve("tls.p12"));
        X509Certificate certificate = (X509Certificate) store.getCertificate("server");
        SslContext tls = SslContextBuilder.forServer((PrivateKey) store.getKey("server", STORE_PASSWORD), certificate)
                .sslProvider(SslProvider.JDK).protocols("TLSv1.3").build();
        var channel = new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socket) {
                        Connection connection = new Connection(PacketFlow.SERVERBOUND);
                        connection.m_129505_(new LoginHandler(server, connection));
                        // The connection is wrapped in TLS 1.3 from its first byte, which the
                        // vanilla server does not do; vanilla turns on its own cipher partway
                        // through login, and that step is not done here.
                        socket.pipeline().addLast(CerberusTransport.SSL, CerberusTransport.bounded(tls.newHandler(socket.alloc())));
                        PacketCodec.install(socket.pipeline(), connection);
                    }
                }).bind(host, Integer.parseInt(options.getOrDefault("port", "25565"))).sync().channel();
        int port = ((InetSocketAddress) channel.localAddress()).getPort();
        String pin = HexFormat.of().formatHex(Crypto.sha256(certificate.getPublicKey().getEncoded()));
        System.out.println("[Сервер] готов на " + host + ":" + port + ", сервис входа http://" + host + ":" + server.signIn.port());
        System.out.println("[Сервер] config/cerberus/servers.json: {\"schema\":1,\"servers\":[{\"host\":\"" + host + "\",\"port\":" + port
                + ",\"serverId\":\"" + id + "\",\"sha256SpkiHex\":\"" + pin + "\"}]}");
        channel.closeFuture().sync();
    }

    /** The server id the mod's bundled descriptor names, so its presence knows this server as the project's. */
    private static String defaultServerId() throws Exception {
        try (InputStream input = GameServer.class.getResourceAsStream("/cerberus-default-servers.json")) {
            return JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("servers").get(0).getAsJsonObject().get("serverId").getAsString();
        }
    }

    /** The TLS key and its self-signed certificate, made once and kept in the server's folder. */
    private static KeyStore keyStore(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                store.load(input, STORE_PASSWORD);
            }
            return store;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=cerberus-standin");
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        store.load(null, null);
        store.setKeyEntry("server", pair.getPrivate(), STORE_PASSWORD, new X509Certificate[] {certificate});
        try (OutputStream output = Files.newOutputStream(file)) {
            store.store(output, STORE_PASSWORD);
        }
        return store;
    }

    UUID id() { return id; }
    Profiles profiles() { return profiles; }
    SignIn signIn() { return signIn; }
    void execute(Runnable task) { thread.execute(task); }

    /** Lets the player in: the world, the other players and every skin known. Runs on the server thread. */
    void join(Connection connection, GameProfile profile) {
        ServerPlayer previous = players.get(profile.getId());
        if (previous != null) previous.connection().m_129507_(Component.m_237113_("Вход с другого клиента"));
        connection.m_129512_(new ClientboundGameProfilePacket(profile));
        ServerPlayer player = new ServerPlayer(profile, connection, thread);
        connection.m_129505_(new PlayHandler(this, player));
        // Here the login packet carries only the registered Forge channel versions; the vanilla
        // packet of this name carries the player's world, game mode and registry data.
        connection.m_129512_(new ClientboundLoginPacket(NetworkRegistry.versions()));
        for (ServerPlayer other : players.values()) {
            other.connection().m_129512_(new ClientboundPlayerInfoUpdatePacket(profile, true));
            connection.m_129512_(new ClientboundPlayerInfoUpdatePacket(other.m_36316_(), true));
        }
        players.put(profile.getId(), player);
        skins.values().forEach(skin -> SkinNetwork.send(player, skin));
    }

    void leave(ServerPlayer player) {
        if (!players.remove(player.m_36316_().getId(), player)) return;
        System.out.println("[Сервер] " + player.m_36316_().getName() + " вышел");
        for (ServerPlayer other : players.values()) other.connection().m_129512_(new ClientboundPlayerInfoUpdatePacket(player.m_36316_(), false));
    }

    @Override
    public boolean available() { return true; }

    @Override
    public void change(SkinNetwork.Change change, NetworkEvent.Context context) {
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            UUID player = sender.m_36316_().getId();
            if (change.reset()) {
                skins.remove(player);
                players.values().forEach(other -> SkinNetwork.clear(other, player));
                SkinNetwork.result(sender, change.request(), true, "Скин сброшен");
                return;
            }
            try {
                byte[] png = SkinPng.normalize(change.png());
                SkinRecord record = new SkinRecord(player, sender.m_36316_().getName(), change.model(), HexFormat.of().formatHex(Crypto.sha256(png)), png);
                skins.put(player, record);
                players.values().forEach(other -> SkinNetwork.send(other, record));
                SkinNetwork.result(sender, change.request(), true, "Новый образ уже на тебе");
            } catch (Exception exception) {
                SkinNetwork.result(sender, change.request(), false, "Скин не подошёл: нужен PNG 64 × 64");
            }
        });
        context.setPacketHandled(true);
    }
}
