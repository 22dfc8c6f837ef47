// Stand-in for Forge's FMLLoader (host class, not rebuilt): the list of loaded mods.
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private static volatile LoadingModList loadingModList;

    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() { return loadingModList; }

    public static void setLoadingModList(LoadingModList list) { loadingModList = list; }
}
