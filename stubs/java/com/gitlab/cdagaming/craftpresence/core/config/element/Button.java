// Stand-in for CraftPresence's presence Button (another mod, not rebuilt).
package com.gitlab.cdagaming.craftpresence.core.config.element;

public class Button {
    public String label;
    public String url;

    public Button(String label, String url) {
        this.label = label;
        this.url = url;
    }
}
