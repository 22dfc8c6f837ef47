/*
 * Mod entry point. The constructor starts SkinNetwork with a flag that is true on a non-client
 * side. It then uses ServiceLoader to find the Platform implementation whose class name ends with
 * the side's suffix. It requires exactly one match and initializes that match.
 */
package ru.soldavik.cerberus;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.ServiceLoader;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

import ru.soldavik.cerberus.network.SkinNetwork;

@Mod(Cerberus.ID)
public final class Cerberus {
	public static final String ID = "cerberus";
	public static final Logger LOG = LogUtils.getLogger();

	public Cerberus() {
		SkinNetwork.init(!FMLEnvironment.dist.isClient());
		var target = FMLEnvironment.dist.isClient()
			? ".client.ClientPlatform"
			: ".server.ServerPlatform";
		List<ServiceLoader.Provider<Platform>> providers = ServiceLoader.load(Platform.class, Cerberus.class.getClassLoader()).stream()
			.filter(provider -> provider.type().getName().endsWith(target))
			.toList();
		// Both zero matches and several matches fail startup, so a jar that only provides the
		// other side's platform is rejected.
		if (providers.size() != 1)
			throw new IllegalStateException("Цербер: установлен неверный вариант мода, клиенту нужен client, серверу server");
		providers.get(0).get().initialize();
	}
}
