// Stand-in for Forge's NetworkRegistry (host class, not rebuilt): the channels of this side, and the
// versions the other side announced, which Forge's login handshake would negotiate.
package net.minecraftforge.network;

import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    static final AttributeKey<Map<String, String>> REMOTE = AttributeKey.valueOf("forge:remote_channels");
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static Predicate<String> acceptMissingOr(String version) {
        return remote -> ABSENT.equals(remote) || version.equals(remote);
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, version.get(), clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel " + name + " already registered");
        return channel;
    }

    public static SimpleChannel channel(ResourceLocation name) { return CHANNELS.get(name); }

    public static Map<String, String> versions() {
        return CHANNELS.values().stream().collect(Collectors.toMap(channel -> channel.name().toString(), SimpleChannel::version));
    }

    /** Keeps what the server announced on the client's connection; false when a channel refuses it. */
    public static boolean acceptServer(Connection connection, Map<String, String> remote) {
        connection.channel().attr(REMOTE).set(Map.copyOf(remote));
        // Only this side's client predicates are tested here; nothing checks the server's accepted
        // versions against what this side announces, as Forge's handshake does.
        return CHANNELS.values().stream().allMatch(channel -> channel.acceptsServer(remote.getOrDefault(channel.name().toString(), ABSENT)));
    }

    public static boolean remotePresent(Connection connection, ResourceLocation name) {
        Map<String, String> remote = connection == null || connection.channel() == null ? null : connection.channel().attr(REMOTE).get();
        return remote != null && remote.containsKey(name.toString());
    }
}
