/*
 * Defines the channel attributes a TLS connection carries and the checks built on them. Callers
 * set SERVER_ID and optionally ENDPOINT on a channel, and trustedTls then reports it verified once
 * the pipeline's SslHandler has finished its handshake successfully.
 */
package ru.soldavik.cerberus.transport;

import io.netty.channel.Channel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;

import java.net.IDN;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Общие атрибуты и проверки защищенного транспорта. Нормализуем именованный
 * endpoint, ограничиваем TLS-handshake по времени и публикуем сам факт
 * "канал прошел проверку", чтобы payload-обработчики могли его проверить.
 */
public final class CerberusTransport {
    public static final String SSL = "cerberus_tls";
    public static final AttributeKey<UUID> SERVER_ID = AttributeKey.valueOf("cerberus:server_id");
    public static final AttributeKey<ClientEndpoint> ENDPOINT = AttributeKey.valueOf("cerberus:client_endpoint");

    private CerberusTransport() {
    }

    /**
     * The pin must be exactly 64 hex digits and is stored lowercase, so pins differing only in
     * case compare equal.
     */
    public record ClientEndpoint(UUID serverId, String sha256SpkiHex) {
        public ClientEndpoint {
            Objects.requireNonNull(serverId, "serverId");
            Objects.requireNonNull(sha256SpkiHex, "sha256SpkiHex");
            if (!sha256SpkiHex.matches("[0-9a-fA-F]{64}")) {
                throw new IllegalArgumentException("Cerberus: SPKI pin must be 64 hexadecimal characters");
            }
            sha256SpkiHex = sha256SpkiHex.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Text after a NUL is dropped and IPv6 brackets and one trailing dot are stripped, so
     * ("Example.COM.", 443) gives "example.com:443" and ("[::1]", 25565) gives "::1:25565".
     */
    public static String namedEndpointKey(String host, int port) {
        String normalizedHost = Objects.requireNonNull(host, "host");
        int nul = normalizedHost.indexOf('\0');
        if (nul >= 0) normalizedHost = normalizedHost.substring(0, nul);
        if (normalizedHost.startsWith("[") && normalizedHost.endsWith("]")) {
            normalizedHost = normalizedHost.substring(1, normalizedHost.length() - 1);
        }
        if (normalizedHost.endsWith(".")) normalizedHost = normalizedHost.substring(0, normalizedHost.length() - 1);
        if (normalizedHost.isBlank() || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Cerberus: invalid named endpoint");
        }
        // A colon marks an IPv6 literal, which skips IDN conversion; names breaking STD3 rules
        // make IDN.toASCII throw IllegalArgumentException.
        if (!normalizedHost.contains(":")) normalizedHost = IDN.toASCII(normalizedHost, IDN.USE_STD3_ASCII_RULES);
        return normalizedHost.toLowerCase(Locale.ROOT) + ":" + port;
    }

    public static SslHandler bounded(SslHandler handler) {
        // Handshake is capped at 10 seconds and close_notify flushing at 1 second; the same
        // handler is returned for chaining.
        handler.setHandshakeTimeoutMillis(10_000L);
        handler.setCloseNotifyFlushTimeoutMillis(1_000L);
        return handler;
    }

    public static boolean trustedTls(Channel channel) {
        if (channel == null) return false;
        SslHandler ssl = channel.pipeline().get(SslHandler.class);
        // A pending or failed handshake gives false even when SERVER_ID is already set.
        return ssl != null && channel.attr(SERVER_ID).get() != null && ssl.handshakeFuture().isSuccess();
    }

    /**
     * Unlike trustedTls, these accessors need a non-null channel and return null when the
     * attribute is unset.
     */
    public static UUID serverId(Channel channel) {
        return channel.attr(SERVER_ID).get();
    }

    public static ClientEndpoint clientEndpoint(Channel channel) {
        return channel.attr(ENDPOINT).get();
    }
}
