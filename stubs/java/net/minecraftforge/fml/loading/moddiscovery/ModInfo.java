// Stand-in for Forge's ModInfo (host class, not rebuilt): a mod id and its version.
package net.minecraftforge.fml.loading.moddiscovery;

public record ModInfo(String getModId, String getVersion) {
}
