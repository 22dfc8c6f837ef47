// Stand-in for CraftPresence's Advanced settings (another mod, not rebuilt).
package com.gitlab.cdagaming.craftpresence.core.config.category;

public class Advanced {
    public boolean allowDuplicatePackets = true;
}
