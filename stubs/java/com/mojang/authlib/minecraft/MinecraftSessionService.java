// Stand-in for Mojang authlib's MinecraftSessionService (host library, not rebuilt).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;

public interface MinecraftSessionService {
    void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException;
}
