// Stand-in for CraftPresence's Config (another mod, not rebuilt).
package com.gitlab.cdagaming.craftpresence.core.config;

import com.gitlab.cdagaming.craftpresence.core.config.category.Advanced;
import com.gitlab.cdagaming.craftpresence.core.config.category.General;

public class Config {
    public General generalSettings = new General();
    public Advanced advancedSettings = new Advanced();
}
