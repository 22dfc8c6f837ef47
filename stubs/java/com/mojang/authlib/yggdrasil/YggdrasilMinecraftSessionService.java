// Stand-in for Mojang authlib's session service (host library, not rebuilt): tells the sign-in
// stand-in, at the address a setting gives, that this profile joins the server with that hash.
package com.mojang.authlib.yggdrasil;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class YggdrasilMinecraftSessionService implements MinecraftSessionService {
    private final URI sessionHost;

    public YggdrasilMinecraftSessionService(URI sessionHost) {
        this.sessionHost = sessionHost;
    }

    @Override
    public void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException {
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", authenticationToken);
        body.addProperty("selectedProfile", profile.getId().toString().replace("-", ""));
        // The name property is extra here; authlib's join request carries only the access token,
        // the profile id and the server id.
        body.addProperty("name", profile.getName());
        body.addProperty("serverId", serverId);
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(sessionHost.resolve("/session/minecraft/join"))
                    .timeout(Duration.ofSeconds(5)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 204) throw new AuthenticationException("Сессия не подтверждена: " + response.statusCode());
        } catch (java.io.IOException exception) {
            // Network failures give a plain AuthenticationException here, while authlib throws its
            // AuthenticationUnavailableException subclass.
            throw new AuthenticationException("Сервис входа недоступен: " + exception.getMessage());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new AuthenticationException("Прервано");
        }
    }
}
