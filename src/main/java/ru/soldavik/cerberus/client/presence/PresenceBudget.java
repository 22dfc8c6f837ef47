package ru.soldavik.cerberus.client.presence;

import java.util.Objects;
import java.util.Optional;

/** Lets through at most one changed presentation per interval and never replays a stale queue. */
public final class PresenceBudget {
    public static final long INTERVAL_MILLIS = 15_000L;
    private PresenceModel.Presentation sent;
    private long nextAllowed;

    /**
     * A request equal to the last one sent is always suppressed. The first request after
     * construction or reset always passes.
     */
    public Optional<PresenceModel.Presentation> sample(PresenceModel.Presentation requested, long nowMillis) {
        Objects.requireNonNull(requested);
        if (requested.equals(sent)) return Optional.empty();
        // Changes inside the interval are dropped; the newest value sampled after it is the one sent.
        if (sent != null && nowMillis < nextAllowed) return Optional.empty();
        sent = requested;
        nextAllowed = nowMillis + INTERVAL_MILLIS;
        return Optional.of(requested);
    }

    public void reset() {
        sent = null;
        nextAllowed = 0;
    }
}
