/*
 * Builds a Presentation from an Observation using only fixed phrases, plus a player name and
 * held-item text that pass through text(). Only the server context uses the name and item. Every
 * other context maps to a fixed line. The image keys and large text are constant, and the start
 * time is clamped at zero. None of this touches Minecraft or Discord state.
 */
package ru.soldavik.cerberus.client.presence;

import java.util.Objects;

/** Pure presence state that can be tested without Minecraft or Discord. */
public final class PresenceModel {
    private PresenceModel() {
    }

    public enum Context {
        MENU,
        ACCOUNT,
        SOLDAVIK,
        SINGLEPLAYER,
        OTHER_SERVER
    }

    /** A small, fixed vocabulary; arbitrary server UI text never becomes external application text. */
    public enum Action {
        PLAYING("играет на Полярном"),
        WARDROBE("подбирает новый образ"),
        QUESTS("изучает книгу заданий"),
        ANVIL("у наковальни"),
        CRUCIBLE("у тигля"),
        MINING("добывает ресурсы"),
        LOGGING("рубит дерево"),
        FISHING("рыбачит"),
        COMBAT("сражается"),
        EATING("перекусывает"),
        DRINKING("утоляет жажду"),
        EXPLORING("исследует мир"),
        RESTING("на привале"),
        SLEEPING("отдыхает в кровати"),
        INVENTORY("разбирает инвентарь"),
        PAUSED("смотрит меню"),
        DEAD("готовится вернуться");

        private final String text;

        Action(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    /** Raw in-game observation; describe() cleans and bounds its text. */
    public record Observation(Context context, Action action, String name, String item, long startedAt) {
        /**
         * Name and item may be null, because text() turns null into an empty string.
         */
        public Observation {
            Objects.requireNonNull(context);
            Objects.requireNonNull(action);
        }
    }

    public record Presentation(String details, String state, String largeImage, String largeText,
                               String smallImage, String smallText, long startedAt) {
    }

    /**
     * For example, with context SOLDAVIK, name "Player1", action FISHING and a null item, details
     * is the name followed by the fishing phrase and state is the fixed server line. The small
     * text falls back to the constant. An empty name instead gives the capitalised phrase alone.
     */
    public static Presentation describe(Observation observation) {
        String details;
        String state = "TerraFirmaGreg";
        String item = "";
        if (observation.context() == Context.SOLDAVIK) {
            // The name is limited to 16 code points and the item to 80, before the whole lines are
            // bounded again to 110.
            String player = text(observation.name(), 16);
            String action = observation.action().text();
            details = player.isEmpty() ? capitalize(action) : player + " " + action;
            item = text(observation.item(), 80);
            state = item.isEmpty() ? "Сервер Полярного" : "В руках " + item;
        } else {
            details = switch (observation.context()) {
                case MENU -> "Готовится к приключению";
                case ACCOUNT -> "У ворот Полярного";
                case SINGLEPLAYER -> "Играет в одиночном мире";
                case OTHER_SERVER -> "Играет на другом сервере";
                // The switch must be exhaustive; SOLDAVIK is already handled by the branch above.
                case SOLDAVIK -> throw new IllegalStateException();
            };
        }
        // Details and state are bounded again because joining the name and the phrase can exceed
        // the earlier limits. A negative start time becomes 0.
        return new Presentation(text(details, 110), text(state, 110), "soldavik_large", "Полярный",
                "tfg_planet", item.isEmpty() ? "TerraFirmaGreg" : item, Math.max(0, observation.startedAt()));
    }

    /** Removes Minecraft formatting, control/invisible characters and a few reserved symbols, collapses whitespace, then bounds the result. */
    public static String text(String input, int limit) {
        if (input == null || limit <= 0) return "";
        StringBuilder result = new StringBuilder();
        boolean formatting = false;
        boolean pendingSpace = false;
        int count = 0;
        for (int index = 0; index < Math.min(input.length(), 1024) && count < limit; ) {
            int codePoint = input.codePointAt(index);
            index += Character.charCount(codePoint);
            if (formatting) {
                formatting = false;
                continue;
            }
            if (codePoint == 0x00A7) {
                formatting = true;
                continue;
            }
            int type = Character.getType(codePoint);
            if (type == Character.SURROGATE) continue;
            if (Character.isISOControl(codePoint) || Character.isWhitespace(codePoint) || type == Character.FORMAT) {
                // Whitespace before any kept character sets no pending space. A space is only
                // written before a later kept character, so trailing whitespace never appears.
                pendingSpace = result.length() > 0;
                continue;
            }
            // Removed symbols set no pending space, so "a{b" becomes "ab".
            if (codePoint == '{' || codePoint == '}' || codePoint == '`' || codePoint == 0x2014 || codePoint == 0x00B7) continue;
            // The inserted space counts toward the limit. With limit 2, "a b" keeps "a " and stops
            // before "b", and strip() then returns "a".
            if (pendingSpace && count < limit) {
                result.append(' ');
                count++;
                pendingSpace = false;
            }
            if (count >= limit) break;
            result.appendCodePoint(codePoint);
            count++;
        }
        return result.toString().strip();
    }

    private static String capitalize(String value) {
        // Called only with action phrases, which are non-empty constants.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
