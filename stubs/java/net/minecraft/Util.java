// Stand-in for Minecraft's Util (host class, not rebuilt): opening a link prints it, as no browser runs here.
package net.minecraft;

public final class Util {
    private Util() {
    }

    public static OS m_137581_() { return OS.LINUX; }

    public enum OS {
        LINUX;

        public void m_137646_(String url) { System.out.println("[Браузер] открыта ссылка " + url); }
    }
}
