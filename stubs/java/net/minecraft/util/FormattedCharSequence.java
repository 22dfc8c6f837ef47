// Stand-in for Minecraft's FormattedCharSequence (host class, not rebuilt): a line of plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text) {
    public static FormattedCharSequence m_13714_(String text, Style style) {
        return new FormattedCharSequence(text);
    }
}
