/*
 * Checks how ClientTransport picks the endpoint for a login connection from three sources: entries
 * by host name and port, entries by socket address, and the endpoint the intent supplier returns.
 * If two sources give different endpoints, installClientForLogin throws IllegalStateException. If
 * they agree, the SSL handler is added and the channel carries that endpoint's serverId. If none
 * match, no SSL handler is added. The configuration is static, so reset empties all three sources
 * after each test. A second test shows that a servers.json that fails to parse leaves no named
 * endpoint.
 */
package ru.soldavik.cerberus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldavik.cerberus.transport.CerberusTransport;

class ClientTransportTest {
    /**
     * Two endpoints with random server ids and 64-character pins, one written in uppercase and one
     * in lowercase.
     */
    private static final CerberusTransport.ClientEndpoint A = new CerberusTransport.ClientEndpoint(UUID.randomUUID(), "AB".repeat(32));
    private static final CerberusTransport.ClientEndpoint B = new CerberusTransport.ClientEndpoint(UUID.randomUUID(), "cd".repeat(32));

    @AfterEach
    void reset() {
        ClientTransport.configureClient(Map.of());
        ClientTransport.configureNamedClients(Map.of());
        ClientTransport.setClientIntentSupplier(() -> null);
    }

    /** A socket channel as if connected to the loopback address. */
    private static NioSocketChannel channel() {
        // Only remoteAddress is overridden, so lookup by address sees loopback port 25565 without
        // opening a socket.
        return new NioSocketChannel() {
            @Override
            public InetSocketAddress remoteAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565); }
        };
    }

    @Test
    void endpointMatchedByNameAddressAndIntentAndAnyConflictAborts() throws Exception {
        // The key is mixed case, yet namedClient finds it from a lowercase host with a trailing
        // dot.
        ClientTransport.configureNamedClients(Map.of("Example.ORG:25565", A));
        ClientTransport.configureClient(Map.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565), B));
        assertEquals(A, ClientTransport.namedClient("example.org.", 25565));
        // The name gives A, the loopback address gives B and there is no intent, so the two claims
        // conflict.
        assertThrows(IllegalStateException.class, () -> ClientTransport.installClientForLogin(channel(), "example.org", 25565));
        ClientTransport.setClientIntentSupplier(() -> B);
        // The intent B agrees with the address but still conflicts with the name A.
        assertThrows(IllegalStateException.class, () -> ClientTransport.installClientForLogin(channel(), "example.org", 25565));
        NioSocketChannel byAddress = channel();
        // other.example has no named entry, so only the address and the intent apply, and both
        // give B.
        ClientTransport.installClientForLogin(byAddress, "other.example", 25565);
        assertEquals(B.serverId(), CerberusTransport.serverId(byAddress));
        // With the address map emptied, the name and the intent both give A, and the SSL handler
        // is installed.
        ClientTransport.configureClient(Map.of());
        ClientTransport.setClientIntentSupplier(() -> A);
        NioSocketChannel byName = channel();
        ClientTransport.installClientForLogin(byName, "EXAMPLE.org", 25565);
        assertNotNull(byName.pipeline().get(CerberusTransport.SSL));
        assertEquals(A.serverId(), CerberusTransport.serverId(byName));
        ClientTransport.setClientIntentSupplier(() -> null);
        // No name, address or intent applies, so the connection stays without SSL.
        NioSocketChannel unconfigured = channel();
        ClientTransport.installClientForLogin(unconfigured, "other.example", 25565);
        assertEquals(null, unconfigured.pipeline().get(CerberusTransport.SSL));
        // A host with an underscore has no named entry, and installing for it completes without
        // throwing.
        assertEquals(null, ClientTransport.namedClient("mc_test.example.org", 25565));
        ClientTransport.installClientForLogin(unconfigured, "mc_test.example.org", 25565);
    }

    @Test
    void badServersJsonLeavesNoEndpoint(@TempDir Path game) throws Exception {
        // The game directory points at the temp dir, so loadDescriptors reads the servers.json
        // written below.
        FMLPaths.setGameDir(game);
        Files.createDirectories(game.resolve("config/cerberus"));
        Files.writeString(game.resolve("config/cerberus/servers.json"), "{\"schema\":1,\"servers\":[{\"host\":\"127.0.0.1\",\"port\":25565,"
                + "\"serverId\":\"" + A.serverId() + "\",\"sha256SpkiHex\":\"" + A.sha256SpkiHex() + "\"}]}");
        ClientAccess.loadDescriptors();
        assertEquals(A, ClientTransport.namedClient("127.0.0.1", 25565));
        // The JSON is cut off, so loadDescriptors throws and the endpoint loaded before is
        // removed, not kept.
        Files.writeString(game.resolve("config/cerberus/servers.json"), "{\"schema\":1,\"servers\":[{\"host\":\"127.0.0.1\",\"port\":25565,\"serverId\":\"x\"");
        assertThrows(Exception.class, ClientAccess::loadDescriptors);
        assertTrue(ClientAccess.endpoints().isEmpty());
        assertEquals(null, ClientTransport.namedClient("127.0.0.1", 25565));
    }
}
