// The stand-in launcher's client (the host's part, not rebuilt): Minecraft's own arguments, the mod loaded
// as Forge loads it, the client loop with a GL context from a hidden GLFW window, and a console on
// standard input in place of the display and input devices (see Console).
package standin.client;

import com.gitlab.cdagaming.craftpresence.CraftPresence;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Client {
    private Client() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Reads arguments strictly as name-value pairs, unlike Minecraft's own option parser,
        // which also takes flags without a value; an unpaired last argument is dropped.
        for (int index = 0; index + 1 < args.length; index += 2) options.put(args[index].replaceFirst("^--", ""), args[index + 1]);
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.setGameDir(Path.of(options.getOrDefault("gameDir", ".")));
        String name = options.getOrDefault("username", "Player");
        String id = options.getOrDefault("uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        if (!id.contains("-")) id = id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
        User user = new User(name, id, options.getOrDefault("accessToken", "0"), Optional.ofNullable(options.get("xuid")), Optional.empty(),
                "msa".equalsIgnoreCase(options.get("userType")) ? User.Type.MSA : User.Type.LEGACY);
        // The sign-in stand-in runs beside the stand-in server; this setting points at it.
        Minecraft minecraft = new Minecraft(user, new YggdrasilMinecraftSessionService(URI.create(options.getOrDefault("sessionHost", "http://127.0.0.1:25580"))));

        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW: no display (start the client under xvfb-run)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(minecraft.width, minecraft.height, "Minecraft* 1.20.1", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW: no OpenGL context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderer();

        IEventBus modBus = new IEventBus();
        loadMod(modBus);
        MinecraftForge.EVENT_BUS.register(CraftPresence.class);
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        // Each registered listener is called once here, at startup and with a null argument; in
        // Minecraft they run again on every resource reload.
        reload.listeners().forEach(listener -> listener.m_6213_(null));
        modBus.post(new FMLClientSetupEvent());

        String quickPlay = options.get("quickPlayMultiplayer");
        if (quickPlay == null) minecraft.m_91152_(new TitleScreen());
        else ConnectScreen.m_278792_(new JoinMultiplayerScreen(new TitleScreen()), minecraft, ServerAddress.m_171864_(quickPlay), new ServerData("Сервер", quickPlay, false), true);

        Console console = new Console(minecraft);
        console.start();
        while (!GLFW.glfwWindowShouldClose(window) && console.running()) {
            long started = System.nanoTime();
            console.runCommands();
            minecraft.m_91398_();
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            console.render();
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) System.out.println("[GL] ошибка 0x" + Integer.toHexString(error));
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
            // Each pass is padded to about 50 ms: a pass that took 12 ms sleeps 38 ms, so the loop
            // runs near 20 times a second rather than at the game's frame-rate limit.
            long left = 50_000_000L - (System.nanoTime() - started);
            if (left > 0) Thread.sleep(left / 1_000_000L);
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        System.exit(0);
    }

    /** Constructs the @Mod class and registers the client's @Mod.EventBusSubscriber classes on their buses. */
    private static void loadMod(IEventBus modBus) throws Exception {
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        try (JarFile jar = new JarFile(ModList.modJar.toFile())) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                ClassNode node = new ClassNode();
                new ClassReader(jar.getInputStream(entry)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    if (annotation.desc.equals("Lnet/minecraftforge/fml/common/Mod;")) mods.add(node.name.replace('/', '.'));
                    if (annotation.desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) subscribers.add(node.name.replace('/', '.'));
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Мод не прочитан: " + ModList.modJar, exception);
        }
        ClassLoader loader = Client.class.getClassLoader();
        for (String mod : mods) Class.forName(mod, true, loader).getConstructor().newInstance();
        for (String subscriber : subscribers) {
            Class<?> type = Class.forName(subscriber, true, loader);
            Mod.EventBusSubscriber annotation = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Only the Dist list is checked; Forge also skips a subscriber whose modid names
            // another mod.
            if (!List.of(annotation.value()).contains(Dist.CLIENT)) continue;
            (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
    }
}
