/*
 * Chooses the server key pin for an outgoing login connection and installs a TLS 1.3 handler that
 * enforces it. Endpoints come from three sources: a map keyed by resolved socket address, a map
 * keyed by normalized "host:port" names, and an intent supplier; both maps are replaced whole with
 * immutable copies. installClientForLogin requires every source that returns an endpoint to agree,
 * records the chosen endpoint on channel attributes, then puts the handler first in the pipeline.
 * PinnedTrustManager accepts a server only when the SHA-256 digest of its leaf public key matches
 * the pin.
 */
package ru.soldavik.cerberus.client;

import io.netty.channel.Channel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.net.ssl.X509TrustManager;

import ru.soldavik.cerberus.transport.CerberusTransport;

/**
 * Cerberus client hook. Installs a pinned TLS 1.3 handler at the front of the login pipeline
 * when the connection's endpoint is configured; otherwise the connection is left untouched.
 */
public final class ClientTransport {
    /**
     * Each map is swapped in as a complete immutable copy, so a concurrent reader sees either the
     * old map or the new one, never a partly filled map.
     */
    private static volatile Map<InetSocketAddress, CerberusTransport.ClientEndpoint> clients = Map.of();
    private static volatile Map<String, CerberusTransport.ClientEndpoint> namedClients = Map.of();
    private static volatile Supplier<CerberusTransport.ClientEndpoint> clientIntentSupplier = () -> null;

    private ClientTransport() {}

    public static void configureClient(Map<InetSocketAddress, CerberusTransport.ClientEndpoint> values) {
        values.forEach((address, endpoint) -> {
            // Lookups use channel.remoteAddress(), so an unresolved key could never match a
            // connected channel.
            if (address.isUnresolved()) throw new IllegalArgumentException("Cerberus: unresolved endpoint");
            Objects.requireNonNull(endpoint, "endpoint");
        });
        clients = Map.copyOf(values);
    }

    /** Keys are "host:port"; the host part must be non-empty and free of NUL characters. */
    public static void configureNamedClients(Map<String, CerberusTransport.ClientEndpoint> values) {
        HashMap<String, CerberusTransport.ClientEndpoint> named = new HashMap<>();
        values.forEach((name, endpoint) -> {
            Objects.requireNonNull(endpoint, "endpoint");
            // lastIndexOf lets the host part contain colons, and a result below 1 rejects both a
            // missing colon and an empty host. For example, "play.example:25565" gives host
            // "play.example" and port 25565. A non-numeric port fails in parseInt with
            // NumberFormatException, which is an IllegalArgumentException.
            int separator = name.lastIndexOf(':');
            if (separator < 1 || name.indexOf('\0') >= 0) throw new IllegalArgumentException("Cerberus: invalid named endpoint");
            var previous = named.putIfAbsent(CerberusTransport.namedEndpointKey(name.substring(0, separator),
                    Integer.parseInt(name.substring(separator + 1))), endpoint);
            // Several raw names may normalize to one key, but they are only accepted if they map
            // to equal endpoints.
            if (previous != null && !previous.equals(endpoint)) throw new IllegalArgumentException("Cerberus: conflicting named endpoint");
        });
        namedClients = Map.copyOf(named);
    }

    public static CerberusTransport.ClientEndpoint namedClient(String host, int port) {
        // A name that does not normalize, such as one with an underscore, can match no descriptor.
        try { return namedClients.get(CerberusTransport.namedEndpointKey(host, port)); }
        catch (IllegalArgumentException unnamed) { return null; }
    }

    public static void setClientIntentSupplier(Supplier<CerberusTransport.ClientEndpoint> supplier) { clientIntentSupplier = Objects.requireNonNull(supplier, "supplier"); }

    public static void installClientForLogin(Channel channel) throws Exception {
        installClientForLogin(channel, null, 0);
    }

    public static void installClientForLogin(Channel channel, String host, int port) throws Exception {
        // A channel that already has the SSL handler is skipped, so calling this again never
        // stacks a second TLS layer.
        if (!(channel instanceof SocketChannel) || channel.pipeline().get(CerberusTransport.SSL) != null) return;
        var configured = clients.get(channel.remoteAddress());
        var logical = host == null ? null : namedClient(host, port);
        var explicit = clientIntentSupplier.get();
        // Precedence is explicit, then logical, then configured, but no source may override
        // another that disagrees. For example, an explicit endpoint with no logical match and a
        // different address-configured endpoint throws here.
        if (explicit != null && (logical != null && !explicit.equals(logical)
                || configured != null && !explicit.equals(configured))) throw new IllegalStateException("Cerberus: original server identity conflicts with resolved destination");
        if (logical != null && configured != null && !logical.equals(configured)) throw new IllegalStateException("Cerberus: logical and resolved endpoint identities conflict");
        var endpoint = explicit != null ? explicit : logical != null ? logical : configured;
        // With no endpoint from any source, the connection stays plaintext and unchanged.
        if (endpoint == null) return;
        SslContext context = SslContextBuilder.forClient().sslProvider(SslProvider.JDK)
                .protocols(new String[]{"TLSv1.3"})
                .trustManager(new PinnedTrustManager(endpoint.sha256SpkiHex())).build();
        channel.attr(CerberusTransport.ENDPOINT).set(endpoint);
        channel.attr(CerberusTransport.SERVER_ID).set(endpoint.serverId());
        var tls = context.newHandler(channel.alloc());
        // addFirst puts TLS ahead of every existing handler, so all later traffic is encrypted.
        channel.pipeline().addFirst(CerberusTransport.SSL, CerberusTransport.bounded(tls));
    }

    static final class PinnedTrustManager implements X509TrustManager {
        private final byte[] pin;
        /**
         * Throws if the string has an odd length or contains non-hex characters.
         */
        PinnedTrustManager(String hex) { this.pin = HexFormat.of().parseHex(hex); }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Cerberus does not authenticate clients with TLS certificates"); }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("Cerberus: server certificate missing");
            // Only the leaf certificate is examined: first its validity period, then its key
            // digest; issuers are not checked.
            chain[0].checkValidity();
            try {
                // getEncoded gives the X.509 SubjectPublicKeyInfo encoding, so the pin covers the
                // key itself rather than the certificate.
                var actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
                // isEqual compares the full arrays, so a pin of the wrong length never matches.
                if (!MessageDigest.isEqual(pin, actual)) throw new CertificateException("Cerberus: server key changed");
            } catch (NoSuchAlgorithmException exception) { throw new CertificateException(exception); }
        }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
