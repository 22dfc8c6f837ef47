// Stand-in for the CraftPresence 2.7.1 mod with UniLib 1.2.1 (another mod, not rebuilt): its config and its
// Discord client; it sets up the RPC once, then compiles the presence every client tick.
package com.gitlab.cdagaming.craftpresence;

import com.gitlab.cdagaming.craftpresence.core.config.Config;
import com.gitlab.cdagaming.craftpresence.core.integrations.discord.DiscordUtils;
import com.gitlab.cdagaming.craftpresence.utils.CommandUtils;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CraftPresence {
    public static final Config CONFIG = new Config();
    public static final DiscordUtils CLIENT = new DiscordUtils();

    private CraftPresence() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (CLIENT.isClosed()) CommandUtils.setupRPC();
        CLIENT.tick();
    }
}
