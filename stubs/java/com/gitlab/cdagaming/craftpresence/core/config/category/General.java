// Stand-in for CraftPresence's General settings (another mod, not rebuilt).
package com.gitlab.cdagaming.craftpresence.core.config.category;

public class General {
    public String clientId = "000000000000000000";
}
