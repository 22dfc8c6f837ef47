package ru.soldavik.cerberus.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.soldavik.cerberus.transport.CerberusTransport;

/** Resolves descriptor hosts into the socket addresses the TLS hook looks connections up by. */
public final class DescriptorDns {
    @FunctionalInterface
    public interface Resolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    public record Target(String host, int port, CerberusTransport.ClientEndpoint endpoint) { }

    private final Resolver resolver;

    public DescriptorDns(Resolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /**
     * Each distinct host is resolved once, concurrently on daemon threads. Hosts that fail or do
     * not finish within the timeout are left out. An address claimed by two different endpoints
     * is an IllegalArgumentException; equal claims collapse.
     */
    public Map<InetSocketAddress, CerberusTransport.ClientEndpoint> resolve(List<Target> targets, Duration timeout)
            throws InterruptedException {
        List<String> hosts = new ArrayList<>(new LinkedHashSet<>(targets.stream().map(Target::host).toList()));
        if (hosts.isEmpty()) return Map.of();
        ExecutorService executor = Executors.newFixedThreadPool(hosts.size(), runnable -> {
            Thread thread = new Thread(runnable, "Cerberus-client-dns");
            thread.setDaemon(true);
            return thread;
        });
        Map<String, InetAddress[]> resolved = new HashMap<>();
        try {
            List<Callable<InetAddress[]>> lookups = hosts.stream()
                    .<Callable<InetAddress[]>>map(host -> () -> resolver.resolve(host)).toList();
            // invokeAll cancels whatever has not finished when the timeout ends.
            List<Future<InetAddress[]>> results = executor.invokeAll(lookups, timeout.toNanos(), TimeUnit.NANOSECONDS);
            for (int i = 0; i < hosts.size(); i++) {
                Future<InetAddress[]> result = results.get(i);
                if (result.isCancelled()) continue;
                try {
                    if (result.get() != null) resolved.put(hosts.get(i), result.get());
                } catch (ExecutionException failed) {
                    // An unresolvable host is left out.
                }
            }
        } finally {
            // A lookup stuck in the system resolver may outlive this call; its thread is a daemon.
            executor.shutdownNow();
        }
        Map<InetSocketAddress, CerberusTransport.ClientEndpoint> addresses = new LinkedHashMap<>();
        for (Target target : targets) {
            for (InetAddress address : resolved.getOrDefault(target.host(), new InetAddress[0])) {
                CerberusTransport.ClientEndpoint previous =
                        addresses.putIfAbsent(new InetSocketAddress(address, target.port()), target.endpoint());
                if (previous != null && !previous.equals(target.endpoint())) {
                    throw new IllegalArgumentException("Cerberus: one address claimed by two servers");
                }
            }
        }
        return Map.copyOf(addresses);
    }
}
