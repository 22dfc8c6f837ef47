// Stand-in for Minecraft's Style (host class, not rebuilt): only the empty style exists.
package net.minecraft.network.chat;

public final class Style {
    public static final Style f_131099_ = new Style();

    private Style() {
    }
}
