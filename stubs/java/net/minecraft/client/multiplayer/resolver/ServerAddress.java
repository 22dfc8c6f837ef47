// Stand-in for Minecraft's ServerAddress (host class, not rebuilt): host and port of "host:port".
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String m_171863_, int m_171866_) {
    /**
     * A port that is not a number throws NumberFormatException in this stub, while Minecraft's
     * parser returns its invalid address instead.
     */
    public static ServerAddress m_171864_(String address) {
        String host = address;
        int port = 25565;
        int colon = address.lastIndexOf(':');
        if (address.startsWith("[")) {
            int close = address.indexOf(']');
            host = address.substring(1, close);
            if (close + 1 < address.length()) port = Integer.parseInt(address.substring(close + 2));
        } else if (colon > 0 && address.indexOf(':') == colon) {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
        return new ServerAddress(host, port);
    }
}
