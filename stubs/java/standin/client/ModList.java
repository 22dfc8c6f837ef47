// Part of the stand-in launcher (the host's part, not rebuilt): the mod list as Forge reads it from
// the jar's mods.toml, with the game, Forge and the CraftPresence stand-in beside it.
package standin.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public final class ModList {
    static Path modJar;

    private ModList() {
    }

    public static void load(Path jar) throws IOException {
        modJar = jar;
        List<ModInfo> mods = new ArrayList<>(List.of(new ModInfo("minecraft", "1.20.1"), new ModInfo("forge", "47.3.0")));
        try (JarFile file = new JarFile(jar.toFile())) {
            String toml = new String(file.getInputStream(file.getEntry("META-INF/mods.toml")).readAllBytes(), StandardCharsets.UTF_8);
            Matcher mod = Pattern.compile("(?m)^modId=\"([^\"]+)\"\\s*\\R^version=\"([^\"]+)\"").matcher(toml);
            while (mod.find()) mods.add(new ModInfo(mod.group(1), mod.group(2)));
        }
        if (ModList.class.getClassLoader().getResource("com/gitlab/cdagaming/craftpresence/CraftPresence.class") != null) {
            // -Dstandin.craftpresence.version=… makes the stand-in report another version.
            mods.add(new ModInfo("craftpresence", System.getProperty("standin.craftpresence.version", "2.7.1")));
            mods.add(new ModInfo("unilib", "1.2.1"));
        }
        FMLLoader.setLoadingModList(new LoadingModList(List.copyOf(mods)));
    }
}
