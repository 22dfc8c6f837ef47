/*
 * Builds a presence status from client state once per second and hands it to CraftPresenceAdapter.
 * Input and attack events update shared static timers (lastInput and combatUntil). Each END client
 * tick is throttled to one sample per 1000 ms. A sample runs observe to turn current state into a
 * PresenceModel.Observation, PresenceModel.describe maps that to a presentation, and
 * PresenceBudget decides whether it is published. Player name and item are filled in only when the
 * connection passes trustedTls and its server id is in the bundled list. A runtime or linkage
 * failure during a sample turns presence off for the rest of the process.
 */
package ru.soldavik.cerberus.client;

import com.google.gson.Gson;

import io.netty.channel.Channel;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import ru.soldavik.cerberus.Cerberus;
import ru.soldavik.cerberus.client.presence.CraftPresenceAdapter;
import ru.soldavik.cerberus.client.presence.PresenceBudget;
import ru.soldavik.cerberus.client.presence.PresenceModel;
import ru.soldavik.cerberus.transport.CerberusTransport;

@Mod.EventBusSubscriber(modid = "cerberus", value = Dist.CLIENT)
public final class ClientPresence {
    /**
     * Shared across samples; refresh publishes only when sample yields a value, so not every
     * one-second sample reaches the adapter.
     */
    private static final PresenceBudget BUDGET = new PresenceBudget();
    /**
     * Epoch seconds at class load, used as the start time for the MENU and ACCOUNT contexts;
     * wall-clock like worldStartedAt, unlike now().
     */
    private static final long LAUNCHED_AT = System.currentTimeMillis() / 1000L;
    /**
     * Loaded once during class initialisation; an empty set (missing, oversized or malformed
     * resource) sends every multiplayer server to the OTHER_SERVER context.
     */
    private static final Set<UUID> OUR_SERVERS = readProjectIdentities();
    /**
     * Monotonic milliseconds of the last key press, click, scroll, qualifying attack, movement or
     * view change; action compares it with 180000 ms for RESTING.
     */
    private static long lastInput = now();
    /**
     * Monotonic deadline in ms; while now is below it, action reports COMBAT unless an earlier
     * case matches.
     */
    private static long combatUntil;
    /**
     * Starts at 0, so the first END tick samples at once.
     */
    private static long nextSample;
    private static long worldStartedAt;
    /**
     * Compared by identity, so joining another level or leaving one (becoming null) resets
     * worldStartedAt, lastInput and combatUntil.
     */
    private static ClientLevel lastWorld;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * Once set, tick returns early for the rest of the process; nothing clears it.
     */
    private static boolean failed;
    /**
     * Cache for quests: the screen last inspected and its reflected getGui method, or null when
     * that screen is not the wrapper class or the lookup failed.
     */
    private static Object wrappedScreen;
    private static Method getWrappedGui;

    private ClientPresence() {
    }

    /**
     * Milliseconds from System.nanoTime, meaningful only as differences between calls.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static void initialize() {
        CraftPresenceAdapter.setEnabled(true);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // Press and repeat actions count as activity; releases are skipped, so letting go of a key
        // does not reset the idle timer.
        if (event.getAction() != GLFW.GLFW_RELEASE) {
            lastInput = now();
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Post event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) {
            lastInput = now();
        }
    }

    @SubscribeEvent
    public static void wheel(InputEvent.MouseScrollingEvent event) {
        lastInput = now();
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only an attack whose source is f_91074_, on a LivingEntity for which m_6084_ is true,
        // starts combat. Example: at now=50000 the deadline becomes 58000, and each further
        // qualifying attack pushes it out again.
        if (event.getEntity() == minecraft.f_91074_
                && event.getTarget() instanceof LivingEntity target
                && target.m_6084_()) {
            combatUntil = now() + 8000L;
            lastInput = now();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Skipping the START phase counts each client tick once.
        if (event.phase != TickEvent.Phase.END || failed) {
            return;
        }
        long now = now();
        if (now < nextSample) {
            return;
        }
        // Scheduled from the sample time: a sample at 12345 ms allows the next at 13345 ms,
        // however often ticks arrive.
        nextSample = now + 1000L;
        try {
            refresh(now);
        } catch (RuntimeException | LinkageError exception) {
            failed = true;
            CraftPresenceAdapter.setEnabled(false);
            Cerberus.LOG.warn("[Cerberus] Активность Discord отключена после ошибки совместимости");
        }
    }

    private static void refresh(long now) {
        PresenceModel.Observation observation = observe(Minecraft.m_91087_(), now);
        BUDGET.sample(PresenceModel.describe(observation), now).ifPresent(presentation ->
                CraftPresenceAdapter.publish(new CraftPresenceAdapter.Card(
                        presentation.details(),
                        presentation.state(),
                        presentation.largeImage(),
                        presentation.largeText(),
                        presentation.smallImage(),
                        presentation.smallText(),
                        presentation.startedAt()
                ))
        );
        CraftPresenceAdapter.setEnabled(true);
    }

    static PresenceModel.Observation observe(Minecraft minecraft, long now) {
        // Checked before the null checks below, so the level becoming null on leaving also resets
        // the timers.
        var levelChanged = minecraft.f_91073_ != lastWorld;
        if (levelChanged) {
            lastWorld = minecraft.f_91073_;
            worldStartedAt = System.currentTimeMillis() / 1000L;
            lastInput = now;
            combatUntil = 0L;
        }
        // With either missing, the CerberusPage and CerberusScreen screens give ACCOUNT; any other
        // screen, or none, gives MENU. Both are dated from LAUNCHED_AT.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            var context = minecraft.f_91080_ instanceof CerberusPage || minecraft.f_91080_ instanceof CerberusScreen
                    ? PresenceModel.Context.ACCOUNT : PresenceModel.Context.MENU;
            return new PresenceModel.Observation(context, PresenceModel.Action.PLAYING, "", "", LAUNCHED_AT);
        }
        if (minecraft.m_91091_()) {
            return new PresenceModel.Observation(PresenceModel.Context.SINGLEPLAYER,
                    PresenceModel.Action.PLAYING, "", "", worldStartedAt);
        }
        ClientPacketListener connection = minecraft.m_91403_();
        Channel channel = connection == null ? null : connection.m_104910_().channel();
        // Any server failing either check shows OTHER_SERVER with empty name and item.
        if (!CerberusTransport.trustedTls(channel)
                || !OUR_SERVERS.contains(CerberusTransport.serverId(channel))) {
            return new PresenceModel.Observation(PresenceModel.Context.OTHER_SERVER,
                    PresenceModel.Action.PLAYING, "", "", worldStartedAt);
        }

        // Counts as moving only with no screen open and at least one of the five key mappings
        // reporting m_90857_, so keys held behind a menu do not count.
        boolean moving = minecraft.f_91080_ == null && (minecraft.f_91066_.f_92085_.m_90857_()
                || minecraft.f_91066_.f_92087_.m_90857_() || minecraft.f_91066_.f_92086_.m_90857_()
                || minecraft.f_91066_.f_92088_.m_90857_() || minecraft.f_91066_.f_92089_.m_90857_());
        // Rotation is compared before lastYaw and lastPitch are overwritten; reversing these steps
        // would make every sample look unchanged. Exact float inequality, so any small turn counts
        // as input.
        if (moving || minecraft.f_91074_.m_146908_() != lastYaw || minecraft.f_91074_.m_146909_() != lastPitch) {
            lastInput = now;
        }
        lastYaw = minecraft.f_91074_.m_146908_();
        lastPitch = minecraft.f_91074_.m_146909_();
        var action = action(minecraft, now, moving);
        // While m_6117_ is true the stack from m_21211_ is used, otherwise the one from m_21205_.
        ItemStack stack = minecraft.f_91074_.m_6117_() ? minecraft.f_91074_.m_21211_() : minecraft.f_91074_.m_21205_();
        String item = "";
        if (!stack.m_41619_()) {
            // A failing name lookup leaves the item empty rather than failing the sample, which
            // would otherwise turn presence off through tick's catch.
            try {
                item = stack.m_41720_().m_7626_(stack).getString();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return new PresenceModel.Observation(PresenceModel.Context.SOLDAVIK, action,
                minecraft.f_91074_.m_36316_().getName(), item, worldStartedAt);
    }

    /**
     * Cases are checked in a fixed priority order and the first match wins: DEAD outranks any open
     * screen, PAUSED outranks EATING, and COMBAT outranks MINING, FISHING and RESTING.
     */
    private static PresenceModel.Action action(Minecraft minecraft, long now, boolean moving) {
        if (minecraft.f_91074_.m_21224_()) {
            return PresenceModel.Action.DEAD;
        }
        if (minecraft.f_91080_ instanceof SkinScreen) {
            return PresenceModel.Action.WARDROBE;
        }
        if (minecraft.f_91074_.m_5803_()) {
            return PresenceModel.Action.SLEEPING;
        }

        // Optional mod screens are compared by class name.
        String screenClass = minecraft.f_91080_ == null ? "" : minecraft.f_91080_.getClass().getName();
        // Exact fully qualified name match; a subclass or differently named class falls through to
        // later cases.
        if (screenClass.equals("net.dries007.tfc.client.screen.AnvilScreen")) {
            return PresenceModel.Action.ANVIL;
        }
        if (screenClass.equals("net.dries007.tfc.client.screen.CrucibleScreen")) {
            return PresenceModel.Action.CRUCIBLE;
        }
        if (quests(minecraft.f_91080_)) {
            return PresenceModel.Action.QUESTS;
        }
        if (minecraft.f_91080_ instanceof InventoryScreen) {
            return PresenceModel.Action.INVENTORY;
        }
        if (minecraft.f_91080_ instanceof PauseScreen) {
            return PresenceModel.Action.PAUSED;
        }
        // Only EAT and DRINK animations map to an action; other use animations fall through.
        if (minecraft.f_91074_.m_6117_()) {
            var usage = minecraft.f_91074_.m_21211_().m_41780_();
            if (usage == UseAnim.EAT) {
                return PresenceModel.Action.EATING;
            }
            if (usage == UseAnim.DRINK) {
                return PresenceModel.Action.DRINKING;
            }
        }
        if (now < combatUntil) {
            return PresenceModel.Action.COMBAT;
        }
        // Requires no open screen, a non-null f_91072_ for which m_105296_ is true, and a block
        // hit in f_91077_; blocks in tag f_13106_ give LOGGING, all others MINING.
        if (minecraft.f_91080_ == null && minecraft.f_91072_ != null
                && minecraft.f_91072_.m_105296_()
                && minecraft.f_91077_ instanceof BlockHitResult result) {
            return minecraft.f_91073_.m_8055_(result.m_82425_()).m_204336_(BlockTags.f_13106_)
                    ? PresenceModel.Action.LOGGING : PresenceModel.Action.MINING;
        }
        if (minecraft.f_91074_.f_36083_ != null && minecraft.f_91074_.f_36083_.m_6084_()) {
            return PresenceModel.Action.FISHING;
        }
        // Example: input last seen at 20000 ms and a sample at 200000 ms gives 180000, so RESTING;
        // a sample at 199999 ms does not.
        if (now - lastInput >= 180000L) {
            return PresenceModel.Action.RESTING;
        }
        // moving is the key-based value, so turning the view alone gives PLAYING, not EXPLORING.
        return moving ? PresenceModel.Action.EXPLORING : PresenceModel.Action.PLAYING;
    }

    /**
     * Reflection lookup runs once per distinct screen instance, compared by identity, and later
     * samples on that screen only invoke it. A failed lookup or invoke leaves getWrappedGui null,
     * so that screen reports false until a different screen appears.
     */
    private static boolean quests(Object wrapper) {
        if (wrappedScreen != wrapper) {
            wrappedScreen = wrapper;
            getWrappedGui = null;
            if (wrapper != null && wrapper.getClass().getName().equals("dev.ftb.mods.ftblibrary.ui.ScreenWrapper")) {
                try {
                    getWrappedGui = wrapper.getClass().getMethod("getGui");
                } catch (ReflectiveOperationException | LinkageError ignored) {
                }
            }
        }
        if (getWrappedGui == null) {
            return false;
        }
        try {
            Object gui = getWrappedGui.invoke(wrapper);
            return gui != null && gui.getClass().getName().equals(
                    "dev.ftb.mods.ftbquests.client.gui.quests.QuestScreen");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            getWrappedGui = null;
            return false;
        }
    }

    /**
     * Every failure path returns an empty set instead of throwing, which keeps the static
     * initialiser of OUR_SERVERS from failing.
     */
    private static Set<UUID> readProjectIdentities() {
        try (InputStream input = ClientPresence.class.getResourceAsStream("/cerberus-default-servers.json")) {
            if (input == null) {
                return Set.of();
            }
            // Reading one byte past the 32768-byte cap tells an exactly full file, which is
            // accepted, from a larger one, which is rejected.
            byte[] bytes = input.readNBytes(32769);
            if (bytes.length > 32768) {
                return Set.of();
            }
            var descriptor = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), ClientAccess.Descriptor.class);
            // More than 32 endpoints rejects the whole list, not just the excess.
            if (descriptor == null || descriptor.servers() == null || descriptor.servers().size() > 32) {
                return Set.of();
            }
            // Duplicate ids collapse in the set; Set.copyOf makes it unmodifiable and throws on a
            // null id, which the catch turns into an empty set.
            return Set.copyOf(descriptor.servers().stream().map(ClientAccess.Endpoint::serverId).collect(Collectors.toSet()));
        } catch (Exception exception) {
            return Set.of();
        }
    }
}
