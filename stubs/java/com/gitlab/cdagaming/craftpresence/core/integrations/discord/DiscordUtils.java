// Stand-in for CraftPresence's DiscordUtils (another mod, not rebuilt): no Discord client runs here, so
// it keeps the application id it would connect with and the last card it would send.
package com.gitlab.cdagaming.craftpresence.core.integrations.discord;

import com.gitlab.cdagaming.craftpresence.core.config.element.PresenceData;

import io.github.cdagaming.unicore.impl.Pair;

import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DiscordUtils {
    public Supplier<PresenceData> defaultPresence = PresenceData::new;
    public String MATCH_SECRET = "";
    public String SPECTATE_SECRET = "";
    public String PARTY_ID = "";
    private String clientId;
    private boolean allowDuplicatePackets;
    private volatile String sent;
    private volatile int packets;

    public void connect(String applicationId, boolean duplicates) {
        // Opens no connection here, unlike the real class, which connects to the Discord client;
        // only the id and the duplicate setting are kept.
        clientId = applicationId;
        allowDuplicatePackets = duplicates;
    }

    public String clientId() { return clientId; }
    public String sent() { return sent + " (отправок: " + packets + ")"; }

    public boolean isClosed() { return clientId == null; }

    public void clearPartyData() { PARTY_ID = ""; }

    public PresenceData getPresenceData() {
        return defaultPresence.get();
    }

    /** The card's text, its placeholder expressions (only quoted literals here) evaluated. */
    public Pair<String, PresenceData> compilePresence(PresenceData data, boolean previewMode) {
        String buttons = data.buttons.values().stream().map(button -> text(button.label) + " → " + text(button.url)).collect(Collectors.joining(", "));
        String card = String.join(" | ", text(data.appName), text(data.details), text(data.gameState),
                text(data.largeImageKey) + " «" + text(data.largeImageText) + "»", text(data.smallImageKey) + " «" + text(data.smallImageText) + "»",
                "с " + data.startTimestamp, buttons);
        return new Pair<>(card, data);
    }

    public void tick() {
        PresenceData data = getPresenceData();
        String card = data == null ? null : compilePresence(data, false).getFirst();
        if (card == null ? sent != null : allowDuplicatePackets || !card.equals(sent)) {
            packets++;
            if (card != null && card.equals(sent)) return;
            sent = card;
            // Prints the card to standard output instead of sending it to Discord as a rich
            // presence update.
            System.out.println("[Discord] " + (card == null ? "статус снят" : card) + " (приложение " + clientId + ", группа «" + PARTY_ID + MATCH_SECRET + SPECTATE_SECRET + "»)");
        }
    }

    private static String text(String expression) {
        return expression.startsWith("{\"") && expression.endsWith("\"}")
                ? expression.substring(2, expression.length() - 2).replace("\\\"", "\"").replace("\\\\", "\\") : expression;
    }
}
