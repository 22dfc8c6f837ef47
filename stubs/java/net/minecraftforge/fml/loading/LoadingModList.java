// Stand-in for Forge's LoadingModList (host class, not rebuilt).
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public record LoadingModList(List<ModInfo> getMods) {
}
