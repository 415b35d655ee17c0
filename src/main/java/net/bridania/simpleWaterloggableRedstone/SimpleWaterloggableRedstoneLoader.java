/*
 * Supplies Paper's plugin loader hook, but adds no libraries or dependencies to the plugin's
 * classpath.
 */
package net.bridania.simpleWaterloggableRedstone;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;

/**
 * Silences warnings about Paper's plugin loader API being marked unstable.
 */
@SuppressWarnings("UnstableApiUsage")
class SimpleWaterloggableRedstoneLoader implements PluginLoader {
	@Override
	public void classloader(PluginClasspathBuilder builder) {

	}
}
