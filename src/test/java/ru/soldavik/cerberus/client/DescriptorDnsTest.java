/*
 * Checks DescriptorDns, which resolves descriptor targets to socket addresses through an injected
 * lookup within a time limit. Two targets that reach the same address and port with different
 * endpoints make resolve throw IllegalArgumentException. Equal claims on one address collapse to
 * one entry. A host whose lookup fails, or does not finish within the limit, is left out of the
 * result.
 */
package ru.soldavik.cerberus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.soldavik.cerberus.transport.CerberusTransport;

class DescriptorDnsTest {
    @Test
    void oneAddressForTwoServersRefused() throws Exception {
        // Every host but missing.example resolves to this one address, which forces collisions.
        InetAddress shared = InetAddress.getByAddress(new byte[] {10, 0, 0, 1});
        DescriptorDns dns = new DescriptorDns(host -> {
            if (host.equals("missing.example")) throw new UnknownHostException(host);
            return new InetAddress[] {shared};
        });
        var first = new CerberusTransport.ClientEndpoint(UUID.randomUUID(), "0".repeat(64));
        var second = new CerberusTransport.ClientEndpoint(UUID.randomUUID(), "1".repeat(64));
        // a.example and b.example both reach shared port 25565 with different endpoints.
        assertThrows(IllegalArgumentException.class, () -> dns.resolve(List.of(
                new DescriptorDns.Target("a.example", 25565, first),
                new DescriptorDns.Target("b.example", 25565, second)), Duration.ofSeconds(2)));
        // Equal claims collapse and a host that fails to resolve is left out.
        assertEquals(Map.of(new InetSocketAddress(shared, 25565), first), dns.resolve(List.of(
                new DescriptorDns.Target("a.example", 25565, first),
                new DescriptorDns.Target("c.example", 25565, first),
                new DescriptorDns.Target("missing.example", 25566, second)), Duration.ofSeconds(2)));
    }

    @Test
    void slowHostLeftOutWithinTheTimeout() throws Exception {
        DescriptorDns dns = new DescriptorDns(host -> {
            // The lookup takes 10 seconds against a 2-second limit. resolve returns an empty map,
            // and the time check shows it did not wait for the lookup.
            try { Thread.sleep(10_000); } catch (InterruptedException ignored) { }
            return new InetAddress[] {InetAddress.getLoopbackAddress()};
        });
        long started = System.nanoTime();
        assertEquals(Map.of(), dns.resolve(List.of(new DescriptorDns.Target("slow.example", 25565,
                new CerberusTransport.ClientEndpoint(UUID.randomUUID(), "0".repeat(64)))), Duration.ofSeconds(2)));
        assertTrue(System.nanoTime() - started < 5_000_000_000L);
    }
}
