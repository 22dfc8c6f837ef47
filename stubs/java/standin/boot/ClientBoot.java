// The stand-in launcher's entry (the host's part, not rebuilt): starts Mixin with the mod jar's
// MixinConfigs, then runs standin.client.Client in the transforming game class loader.
// Usage: ClientBoot --mod target/cerberus-1.0.0.jar [Minecraft's own arguments]
package standin.boot;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class ClientBoot {
    private ClientBoot() {
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        int index = rest.indexOf("--mod");
        Path mod = Path.of(index >= 0 ? rest.get(index + 1) : "target/cerberus-1.0.0.jar").toAbsolutePath();
        if (index >= 0) rest.subList(index, index + 2).clear();
        URL game = ClientBoot.class.getProtectionDomain().getCodeSource().getLocation();
        GameClassLoader loader = new GameClassLoader(new URL[] {game, mod.toUri().toURL()}, ClientBoot.class.getClassLoader());
        MixinServiceStandin.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("standin.client.ModList", true, loader).getMethod("load", Path.class).invoke(null, mod);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try (JarFile jar = new JarFile(mod.toFile())) {
            String configs = jar.getManifest().getMainAttributes().getValue("MixinConfigs");
            if (configs != null) for (String config : configs.split(",")) Mixins.addConfiguration(config.trim());
        }
        // Mixin's phases are entered here by reflection on its private gotoPhase; under Forge's
        // launcher the Mixin service moves through them as the launch proceeds.
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Class.forName("standin.client.Client", true, loader).getMethod("main", String[].class).invoke(null, (Object) rest.toArray(String[]::new));
    }
}
