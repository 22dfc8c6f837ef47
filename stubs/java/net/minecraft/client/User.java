// Stand-in for Minecraft's User (host class, not rebuilt): the signed-in account from the launcher.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

public class User {
    public enum Type { LEGACY, MOJANG, MSA }

    private final String name;
    private final String uuid;
    private final String accessToken;
    private final Optional<String> xuid;
    private final Type type;

    /**
     * The clientId argument is dropped, though the real User keeps it.
     */
    public User(String name, String uuid, String accessToken, Optional<String> xuid, Optional<String> clientId, Type type) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.xuid = xuid;
        this.type = type;
    }

    public String m_92546_() { return name; }
    public String m_92547_() { return accessToken; }
    /**
     * Requires the dashed uuid form; the real User also parses it without dashes.
     */
    public GameProfile m_92548_() { return new GameProfile(UUID.fromString(uuid), name); }
    public Type m_168638_() { return type; }
    public Optional<String> m_240411_() { return xuid; }
}
