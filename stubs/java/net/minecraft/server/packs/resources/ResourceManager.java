// Stand-in for Minecraft's ResourceManager (host class, not rebuilt).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
