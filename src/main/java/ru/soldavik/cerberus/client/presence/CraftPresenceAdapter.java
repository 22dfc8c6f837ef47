/*
 * Holds the latest presence card and, when CraftPresence calls its two hooks, supplies the
 * application id and replaces CraftPresence's presence with one built from that card. The mixin
 * plugin sets compatibility once detection runs. applicationId() and select() each mark their hook
 * as seen, and hooksReady() and status() are derived from those flags plus failed. The first
 * select() builds a Binding by reflection, and any reflective, runtime or linkage error after that
 * sets failed for good, so select then returns null. Volatile statics carry the card, the enable
 * override and these flags between the threads that publish and the thread that selects.
 */
package ru.soldavik.cerberus.client.presence;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Version-bound, fail-closed adapter for the CraftPresence 2.7.1 RPC API. */
public final class CraftPresenceAdapter {
    private static final Logger LOGGER = LogManager.getLogger("CerberusPresence");
    /** Discord application id handed to CraftPresence. */
    public static final String APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";
    private static final String PRESENCE_TYPE = "com.gitlab.cdagaming.craftpresence.core.config.element.PresenceData";
    private static final String BUTTON_TYPE = "com.gitlab.cdagaming.craftpresence.core.config.element.Button";
    /**
     * Shown until publish() replaces it; its start time is taken when the class initialises.
     */
    private static volatile Card latest = new Card("Готовится к приключению", "TerraFirmaGreg",
            "soldavik_large", "Полярный", "tfg_planet", "TerraFirmaGreg", Instant.now().getEpochSecond());
    /**
     * Null means nothing has called setEnabled, and isEnabled() treats that as enabled.
     */
    private static volatile Boolean enabledOverride;
    private static volatile boolean compatible;
    private static volatile boolean rpcHookSeen;
    private static volatile boolean selectionHookSeen;
    /**
     * Nothing in this class clears it, so one reflective failure keeps the integration off until
     * restart.
     */
    private static volatile boolean failed;
    private static volatile Binding binding;

    private CraftPresenceAdapter() {
    }

    public static void publish(Card card) {
        // Card is a record, so Binding's cache compares cards by content, not by identity.
        latest = Objects.requireNonNull(card, "card");
    }

    public static void setEnabled(boolean enabled) {
        enabledOverride = enabled;
    }

    /** True once both CraftPresence hooks have run against a compatible API without failure. */
    public static boolean hooksReady() {
        return compatible && rpcHookSeen && selectionHookSeen && !failed;
    }

    /**
     * Checks run in priority order. For example, if it is compatible, not failed and only the RPC
     * hook has run, the result is "starting".
     */
    public static String status() {
        if (failed) return "incompatible";
        if (!compatible) return "unavailable";
        if (!hooksReady()) return "starting";
        return isEnabled() ? "ready" : "disabled";
    }

    /**
     * Called by the mixin plugin with its one-time detection result, before any hook can run.
     */
    static void compatibility(boolean value) {
        compatible = value;
    }

    /** Supplies the application id to the CraftPresence RPC setup hook. */
    public static String applicationId() {
        rpcHookSeen = true;
        return APPLICATION_ID;
    }

    /** Picks the presence CraftPresence should use: its own when incompatible, otherwise ours or none. */
    public static Object select(Object adapted, Object current) {
        // Marked before any check, so the hook counts as seen even when the adapter is
        // incompatible or has failed.
        selectionHookSeen = true;
        if (!compatible) return current;
        if (failed) return null;
        try {
            Binding bound = binding;
            // Double-checked locking: the volatile field makes a Binding built under the class
            // lock visible to other threads, and the inner re-read stops two threads both building
            // one.
            if (bound == null) {
                synchronized (CraftPresenceAdapter.class) {
                    bound = binding;
                    if (bound == null) {
                        // The CraftPresence types are resolved through the loader of the object
                        // CraftPresence passed in, so they match the classes it actually uses.
                        ClassLoader loader = adapted.getClass().getClassLoader();
                        bound = new Binding(adapted.getClass(),
                                Class.forName(PRESENCE_TYPE, true, loader),
                                Class.forName(BUTTON_TYPE, true, loader));
                        binding = bound;
                    }
                }
            }
            // The enable flag and card are read on each call, so publish() and setEnabled() take
            // effect on the next selection.
            return bound.select(adapted, isEnabled(), latest);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            LOGGER.warn("Cerberus Discord integration disabled after an incompatible CraftPresence API ({})",
                    e.getClass().getSimpleName());
            return null;
        }
    }

    private static boolean isEnabled() {
        Boolean override = enabledOverride;
        return override == null || override;
    }

    public record Card(String details, String state, String largeImage, String largeText,
                       String smallImage, String smallText, long startedAtEpochSeconds) {
        /**
         * The explicit canonical constructor cleans every component before assignment, so no Card
         * can hold raw text or an unknown image key.
         */
        public Card(String details, String state, String largeImage, String largeText,
                    String smallImage, String smallText, long startedAtEpochSeconds) {
            details = text(details);
            state = text(state);
            largeImage = image(largeImage, "soldavik_large");
            largeText = text(largeText);
            smallImage = image(smallImage, "tfg_planet");
            smallText = text(smallText);
            // Bounded so that multiplying by 1000 in Binding.create cannot overflow. A negative or
            // too-large value becomes 0, for example -5 becomes 0.
            if (startedAtEpochSeconds < 0 || startedAtEpochSeconds > Long.MAX_VALUE / 1000L) startedAtEpochSeconds = 0;
            this.details = details;
            this.state = state;
            this.largeImage = largeImage;
            this.largeText = largeText;
            this.smallImage = smallImage;
            this.smallText = smallText;
            this.startedAtEpochSeconds = startedAtEpochSeconds;
        }
    }

    private static String image(String value, String fallback) {
        // Null or empty gives an empty key. Any other key not in the two known ones becomes the
        // fallback, e.g. "other" becomes "soldavik_large".
        if (value == null || value.isEmpty()) return "";
        return value.equals("soldavik_large") || value.equals("tfg_planet") ? value : fallback;
    }

    /**
     * Drops the section sign together with the code point after it, plus ISO control, format and
     * surrogate code points. It keeps at most 120 code points and returns the result trimmed. For
     * example, "§aHi\n" becomes "Hi". Null gives an empty string.
     */
    static String text(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder(128);
        boolean formatting = false;
        int count = 0;
        // The 1024 limit is on char positions scanned and the 120 limit is on code points kept, so
        // long input stops early either way.
        for (int index = 0; index < Math.min(value.length(), 1024) && count < 120; ) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (formatting) {
                formatting = false;
                continue;
            }
            if (codePoint == 0x00A7) {
                formatting = true;
                continue;
            }
            if (Character.isISOControl(codePoint) || Character.getType(codePoint) == Character.FORMAT
                    || Character.getType(codePoint) == Character.SURROGATE) {
                continue;
            }
            result.appendCodePoint(codePoint);
            count++;
        }
        return result.toString().strip();
    }

    /**
     * Wraps non-empty text in braces and quotes for CraftPresence's fields. Backslashes are
     * escaped before quotes so the backslashes added for quotes are not doubled. For example, a"b
     * becomes {"a\"b"}. The value must not be null.
     */
    static String literal(String value) {
        if (value.isEmpty()) return "";
        return "{\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /**
     * Resolves every constructor, field and method once. A missing member throws from the
     * constructor, which makes the first select() fail closed.
     */
    static final class Binding {
        private final Constructor<?> presenceConstructor;
        private final Constructor<?> buttonConstructor;
        private final Field defaultPresence;
        private final Field enabled;
        private final Field matchSecret;
        private final Field spectateSecret;
        private final Method isClosed;
        private final Method clearPartyData;
        /**
         * Presence fields by name, looked up by set(). Only names listed in the constructor are
         * present.
         */
        private final Map<String, Field> fields = new LinkedHashMap<>();
        /**
         * The last card and the presence built from it. Both are guarded by the synchronized
         * select().
         */
        private Card cachedCard;
        private Object cachedPresence;

        Binding(Class<?> adapted, Class<?> presenceType, Class<?> buttonType) throws ReflectiveOperationException {
            presenceConstructor = presenceType.getConstructor();
            buttonConstructor = buttonType.getConstructor(String.class, String.class);
            defaultPresence = adapted.getField("defaultPresence");
            enabled = presenceType.getField("enabled");
            matchSecret = adapted.getField("MATCH_SECRET");
            spectateSecret = adapted.getField("SPECTATE_SECRET");
            isClosed = adapted.getMethod("isClosed");
            clearPartyData = adapted.getMethod("clearPartyData");
            for (String field : new String[]{"enabled", "useAsMain", "isInstance", "activityType", "statusDisplayType", "partyPrivacy",
                    "details", "detailsUrl", "gameState", "gameStateUrl", "appName", "largeImageKey", "largeImageText", "largeImageUrl",
                    "smallImageKey", "smallImageText", "smallImageUrl", "startTimestamp", "endTimestamp", "buttons"}) {
                fields.put(field, presenceType.getField(field));
            }
        }

        /**
         * Returns null when presence is disabled, CraftPresence reports closed, its default
         * presence is not a Supplier, or that presence is itself disabled. Otherwise it returns
         * the cached or newly built presence.
         */
        synchronized Object select(Object adapted, boolean wanted, Card card) throws ReflectiveOperationException {
            if (!wanted || (Boolean) isClosed.invoke(adapted)) return null;
            Object defaultPresence = this.defaultPresence.get(adapted);
            Object current = defaultPresence instanceof Supplier<?> supplier ? supplier.get() : null;
            if (current == null || !enabled.getBoolean(current)) return null;
            // Drop party and match data so it never reaches Discord.
            clearPartyData.invoke(adapted);
            // Reset on every call, including when the cached presence is reused, so values
            // CraftPresence writes between calls do not survive.
            matchSecret.set(adapted, "");
            spectateSecret.set(adapted, "");
            // The first call finds cachedCard null, so it always builds. After that, an equal card
            // reuses the same presence object.
            if (!card.equals(cachedCard)) {
                cachedPresence = create(card);
                cachedCard = card;
            }
            return cachedPresence;
        }

        private Object create(Card card) throws ReflectiveOperationException {
            // Builds a fresh presence with every listed field set explicitly, so no default from
            // the constructor is relied on.
            Object presence = presenceConstructor.newInstance();
            set(presence, "enabled", true);
            set(presence, "useAsMain", true);
            set(presence, "isInstance", false);
            set(presence, "activityType", 0);
            set(presence, "statusDisplayType", 0);
            set(presence, "partyPrivacy", 0);
            set(presence, "details", literal(card.details()));
            set(presence, "gameState", literal(card.state()));
            set(presence, "appName", literal("✦ Полярный"));
            set(presence, "largeImageKey", literal(card.largeImage()));
            set(presence, "largeImageText", literal(card.largeText()));
            set(presence, "smallImageKey", literal(card.smallImage()));
            set(presence, "smallImageText", literal(card.smallText()));
            set(presence, "startTimestamp", Long.toString(card.startedAtEpochSeconds() * 1000L));
            // URL and end-timestamp fields are emptied rather than left at constructor defaults.
            for (String field : new String[]{"detailsUrl", "gameStateUrl", "largeImageUrl", "smallImageUrl", "endTimestamp"}) {
                set(presence, field, "");
            }
            // LinkedHashMap keeps the buttons in insertion order.
            Map<String, Object> buttons = new LinkedHashMap<>();
            buttons.put("cerberus_join", buttonConstructor.newInstance(literal("Присоединиться"), literal("https://discord.gg/example")));
            buttons.put("cerberus_site", buttonConstructor.newInstance(literal("О сервере"), literal("https://server.example")));
            set(presence, "buttons", buttons);
            return presence;
        }

        /**
         * Writes through the resolved public field, so a type mismatch throws and is caught by
         * CraftPresenceAdapter.select.
         */
        private void set(Object target, String field, Object value) throws IllegalAccessException {
            fields.get(field).set(target, value);
        }
    }
}
