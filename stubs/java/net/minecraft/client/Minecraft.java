// Stand-in for Minecraft's Minecraft (host class, not rebuilt): the client's state, its screen, and the
// tasks that run on its thread. The launcher in stubs/ drives its loop.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public final Font f_91062_ = new Font();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Options f_91066_ = new Options();
    private final User user;
    private final MinecraftSessionService sessionService;
    private final TextureManager textureManager = new TextureManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private volatile ClientPacketListener connection;
    /**
     * Fixed size here; the real client takes its GUI size from the window, which can be resized.
     */
    public final int width = 854;
    public final int height = 480;

    public Minecraft(User user, MinecraftSessionService sessionService) {
        this.user = user;
        this.sessionService = sessionService;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public User m_91094_() { return user; }
    public MinecraftSessionService m_91108_() { return sessionService; }
    public TextureManager m_91097_() { return textureManager; }
    public ToastComponent m_91300_() { return toasts; }
    public ClientPacketListener m_91403_() { return connection; }
    public boolean m_91091_() { return false; }
    public boolean m_18695_() { return Thread.currentThread() == gameThread; }

    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        // Only the title screen replaces a null screen here; the real client also opens the death
        // screen when the player is dead.
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, width, height);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    /** Enters the world of that connection, or leaves it when all are null. */
    public void joinWorld(ClientPacketListener listener, ClientLevel level, LocalPlayer player) {
        connection = listener;
        f_91073_ = level;
        f_91074_ = player;
        f_91072_ = listener == null ? null : new MultiPlayerGameMode();
        m_91152_(null);
    }

    /** One client tick: queued tasks, the tick events and the screen's tick. */
    public void m_91398_() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
