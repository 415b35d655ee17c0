// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package io.papermc.paper.plugin.loader;

/**
 * Created from plugin.yml's paper-plugin-loader before the plugin's class loader is made.
 */
public interface PluginLoader {
    void classloader(PluginClasspathBuilder builder);
}
