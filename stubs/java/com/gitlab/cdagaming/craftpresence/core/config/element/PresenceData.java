// Stand-in for CraftPresence's PresenceData (another mod, not rebuilt): a presence card's settings.
package com.gitlab.cdagaming.craftpresence.core.config.element;

import java.util.LinkedHashMap;
import java.util.Map;

public class PresenceData {
    public boolean enabled = true;
    public boolean useAsMain;
    public boolean isInstance;
    public int activityType;
    public int statusDisplayType;
    public int partyPrivacy;
    public String details = "{\"Главное меню\"}";
    public String detailsUrl = "";
    public String gameState = "";
    public String gameStateUrl = "";
    public String appName = "{\"Minecraft\"}";
    public String largeImageKey = "";
    public String largeImageText = "";
    public String largeImageUrl = "";
    public String smallImageKey = "";
    public String smallImageText = "";
    public String smallImageUrl = "";
    public String startTimestamp = "";
    public String endTimestamp = "";
    public Map<String, Button> buttons = new LinkedHashMap<>();
}
