// Stand-in for Forge's SimpleChannel (host class, not rebuilt): indexed messages encoded with the
// registered codecs into custom payload packets, decoded and handed to the registered handlers.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    /**
     * serverAcceptedVersions is dropped here; Forge tests the client's announced version against
     * it on the server.
     */
    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
    }

    public ResourceLocation name() { return name; }
    public String version() { return version; }
    public boolean acceptsServer(String remoteVersion) { return clientAcceptedVersions.test(remoteVersion); }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, message) != null) throw new IllegalArgumentException("Duplicate message index " + index);
        byType.put(type, message);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M value) {
        Message<M> message = (Message<M>) byType.get(value.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.unwrap().writeByte(message.index());
        message.encoder().accept(value, buffer);
        return buffer;
    }

    public <M> void sendToServer(M message) {
        Minecraft.m_91087_().m_91403_().m_104910_().m_129512_(new ServerboundCustomPayloadPacket(name, encode(message)));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        target.sender().accept(new ClientboundCustomPayloadPacket(name, encode(message)));
    }

    public boolean isRemotePresent(Connection connection) {
        return NetworkRegistry.remotePresent(connection, name);
    }

    /** Decodes one payload and calls its handler; a message sent the wrong way is refused. */
    @SuppressWarnings("unchecked")
    public void handle(Connection connection, FriendlyByteBuf data, NetworkDirection direction, ServerPlayer sender) {
        // An unknown index throws below, while Forge logs an invalid discriminator byte and drops
        // the payload.
        Message<Object> message = (Message<Object>) byIndex.get((int) data.unwrap().readUnsignedByte());
        if (message == null || message.direction().filter(expected -> expected != direction).isPresent())
            throw new IllegalArgumentException("Unexpected message on " + name);
        Object value = message.decoder().apply(data);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, connection, sender);
        message.handler().accept(value, () -> context);
    }
}
