// Part of the stand-in game server (a game's server, not rebuilt): the accounts, kept in a JSON file.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;

final class Profiles {
    private final Path file;
    private final Map<String, Profile> byName = new HashMap<>();

    Profiles(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) byName.putAll(new Gson().<Map<String, Profile>>fromJson(Files.readString(file), new TypeToken<Map<String, Profile>>() { }.getType()));
    }

    synchronized Profile get(String name) {
        return byName.get(Crypto.normalizeName(name));
    }

    synchronized void put(String name, Profile profile) {
        byName.put(Crypto.normalizeName(name), profile);
        try {
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, new Gson().toJson(byName), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
