/*
 * Defines the "cerberus:skins" Forge channel that carries skin messages. Clients send change
 * requests to the server; the server sends per-player skin assets and request results back. Each
 * decoder validates the message shape and rejects trailing bytes. Received messages are routed to
 * a single SideHandlers instance that each side installs once. init must run before any send
 * method, and handlers must be installed before messages arrive, or dispatch throws.
 */
package ru.soldavik.cerberus.network;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ru.soldavik.cerberus.skin.SkinRecord;

public final class SkinNetwork {

    /**
     * This version is advertised by the channel, and both acceptance predicates compare against
     * it.
     */
    private static final String VERSION = "1";

    private static SimpleChannel CHANNEL;

    /**
     * Volatile so that network threads dispatching messages see the handlers installed on another
     * thread.
     */
    private static volatile SideHandlers HANDLERS;

    private SkinNetwork() {
    }

    public record Change(int request, boolean reset, String model, byte[] png) {
    }

    public record Asset(UUID player, String model, String digest, byte[] png) {
    }

    public record Result(int request, boolean success, String message) {
    }

    /**
     * Every method defaults to throwing or to false, so each side overrides only the messages it
     * actually receives. A message that reaches a side which does not handle it fails instead of
     * being dropped silently.
     */
    public interface SideHandlers {

        default void change(final Change change, final NetworkEvent.Context context) {
            throw new IllegalStateException("Skin changes are unavailable on this side");
        }

        default void asset(final Asset asset, final NetworkEvent.Context context) {
            throw new IllegalStateException("Skin assets are unavailable on this side");
        }

        default void result(final Result result, final NetworkEvent.Context context) {
            throw new IllegalStateException("Skin results are unavailable on this side");
        }

        default boolean available() {
            return false;
        }
    }

    /**
     * Synchronized together with the null check, so exactly one install can succeed. A second call
     * throws rather than replacing handlers that are already in use.
     */
    public static synchronized void installHandlers(final SideHandlers handlers) {
        Objects.requireNonNull(handlers);
        if (HANDLERS != null) {
            throw new IllegalStateException("Skin side handlers already installed");
        }
        HANDLERS = handlers;
    }

    /**
     * Any message that arrives before installHandlers throws here instead of being ignored.
     */
    private static SideHandlers handlers() {
        final SideHandlers handlers = HANDLERS;
        if (handlers == null) {
            throw new IllegalStateException("Skin side handlers not installed");
        }
        return handlers;
    }

    /**
     * Passed as the third predicate to newSimpleChannel, which Forge checks against the remote
     * side's version. It accepts a peer with no channel or with version "1".
     */
    static Predicate<String> acceptedServerVersions() {
        return NetworkRegistry.acceptMissingOr(VERSION);
    }

    /**
     * Passed as the fourth predicate, which Forge applies to connecting clients. When enabled is
     * true, only exactly "1" passes, so clients without the channel are refused. When false,
     * missing channels are also accepted.
     */
    static Predicate<String> acceptedClientVersions(final boolean enabled) {
        return enabled
                ? version -> VERSION.equals(version)
                : NetworkRegistry.acceptMissingOr(VERSION);
    }

    public static void init(final boolean enabled) {
        // Registering twice would fail, so a repeat init is rejected before any channel is
        // created.
        if (CHANNEL != null) {
            throw new IllegalStateException("Skin channel already initialized");
        }
        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("cerberus", "skins"), () -> VERSION,
                acceptedServerVersions(), acceptedClientVersions(enabled));
        // Discriminators 0, 1 and 2 identify the message types on the wire, so both sides must
        // register the same ids in the same types. Each message is also restricted to one
        // direction.
        CHANNEL.registerMessage(0, Change.class, SkinNetwork::encodeChange, SkinNetwork::decodeChange,
                SkinNetwork::change, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Asset.class, SkinNetwork::encodeAsset, SkinNetwork::decodeAsset,
                SkinNetwork::asset, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The fields are written in the order decodeResult reads them, and the message uses the
        // same limit of 256 that the decoder passes.
        CHANNEL.registerMessage(2, Result.class, (result, buffer) -> {
            buffer.writeInt(result.request);
            buffer.writeBoolean(result.success);
            buffer.m_130072_(result.message, 256);
        }, SkinNetwork::decodeResult, SkinNetwork::result, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    static void encodeChange(final Change change, final FriendlyByteBuf buffer) {
        buffer.writeInt(change.request);
        buffer.writeBoolean(change.reset);
        // A limit of 7 covers the longer valid model name: "classic" has 7 characters and "slim"
        // has 4. The same bound is passed on decode.
        buffer.m_130072_(change.model, 7);
        buffer.m_130087_(change.png);
    }

    static Change decodeChange(final FriendlyByteBuf buffer) {
        // The png is read with a bound of 24576, the same size that upload checks before sending.
        final Change change = new Change(buffer.readInt(), buffer.readBoolean(),
                buffer.m_130136_(7), buffer.m_130101_(24576));
        // A reset must carry an empty model and an empty png. For example, (reset=true, "", 0
        // bytes) passes, but (reset=true, "slim", 0 bytes) throws. A non-reset change needs
        // "classic" or "slim" and at least one png byte, so (reset=false, "wide", 100 bytes)
        // throws.
        if (change.reset ? !(change.model.isEmpty() && change.png.length == 0)
                : !validModel(change.model) || change.png.length == 0) {
            throw new IllegalArgumentException("Invalid skin change");
        }
        // Leftover bytes mean the sender used a different layout, so the whole message is
        // rejected.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing skin data");
        }
        return change;
    }

    static void encodeAsset(final Asset asset, final FriendlyByteBuf buffer) {
        buffer.m_130077_(asset.player);
        buffer.m_130072_(asset.model, 7);
        // 64 matches the exact digest length that decodeAsset requires: 64 lowercase hex
        // characters.
        buffer.m_130072_(asset.digest, 64);
        buffer.m_130087_(asset.png);
    }

    static Asset decodeAsset(final FriendlyByteBuf buffer) {
        final Asset asset = new Asset(buffer.m_130259_(), buffer.m_130136_(7),
                buffer.m_130136_(64), buffer.m_130101_(24576));
        final boolean empty = asset.png.length == 0;
        // An empty png marks a cleared skin, as built by clear, and then the model and digest must
        // both be empty. A non-empty png needs a valid model and a digest matching exactly 64
        // characters of 0-9 or a-f. An uppercase digest therefore throws.
        if (empty ? !(asset.model.isEmpty() && asset.digest.isEmpty())
                : !validModel(asset.model) || !asset.digest.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid skin asset");
        }
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing skin data");
        }
        return asset;
    }

    private static boolean validModel(final String model) {
        return model.equals("classic")
                || model.equals("slim");
    }

    static Result decodeResult(final FriendlyByteBuf buffer) {
        final Result result = new Result(buffer.readInt(), buffer.readBoolean(),
                buffer.m_130136_(256));
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing skin result");
        }
        return result;
    }

    private static void change(final Change change, final Supplier<NetworkEvent.Context> context) {
        handlers().change(change, context.get());
    }

    private static void asset(final Asset asset, final Supplier<NetworkEvent.Context> context) {
        handlers().asset(asset, context.get());
    }

    private static void result(final Result result, final Supplier<NetworkEvent.Context> context) {
        handlers().result(result, context.get());
    }

    public static boolean present(final Connection connection) {
        return CHANNEL != null && CHANNEL.isRemotePresent(connection);
    }

    public static boolean available() {
        final SideHandlers handlers = HANDLERS;
        return handlers != null && handlers.available();
    }

    public static void upload(final int request, final String model, final byte[] png) {
        // Size is checked before availability, so an oversized png fails the same way whether or
        // not the channel is usable. This bound equals the one the server's decoder accepts.
        if (png.length > 24576) {
            throw new IllegalArgumentException("Normalize skin before upload");
        }
        if (!available()) {
            throw new IllegalStateException("Skin channel unavailable");
        }
        // The png is cloned, so changes the caller makes to its array afterwards cannot alter the
        // message being sent.
        CHANNEL.sendToServer(new Change(request, false, model, png.clone()));
    }

    public static void reset(final int request) {
        if (!available()) {
            throw new IllegalStateException("Skin channel unavailable");
        }
        // This sends the exact shape decodeChange accepts for a reset: an empty model and an empty
        // png.
        CHANNEL.sendToServer(new Change(request, true, "", new byte[0]));
    }

    public static void send(final ServerPlayer player, final SkinRecord record) {
        // Sends only to the given player. The asset carries the record's player id, so that
        // player's client can apply the skin to whichever player the id names.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Asset(record.playerId(),
                record.model(), record.digest(), record.png()));
    }

    /**
     * An empty model, digest and png form the cleared-asset shape that decodeAsset accepts,
     * telling the receiving client to drop the skin for playerId.
     */
    public static void clear(final ServerPlayer player, final UUID playerId) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Asset(playerId, "", "", new byte[0]));
    }

    /**
     * The request id from the Change is sent back so the client can match this result to the
     * upload or reset it made.
     */
    public static void result(final ServerPlayer player, final int request, final boolean success,
                              final String message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Result(request, success, message));
    }
}
