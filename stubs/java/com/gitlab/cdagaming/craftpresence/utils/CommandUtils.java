// Stand-in for CraftPresence's CommandUtils (another mod, not rebuilt): the RPC set-up reads the client id
// and the duplicate-packet setting once each.
package com.gitlab.cdagaming.craftpresence.utils;

import com.gitlab.cdagaming.craftpresence.CraftPresence;

public final class CommandUtils {
    private CommandUtils() {
    }

    public static void setupRPC() {
        CraftPresence.CLIENT.connect(CraftPresence.CONFIG.generalSettings.clientId, CraftPresence.CONFIG.advancedSettings.allowDuplicatePackets);
    }
}
