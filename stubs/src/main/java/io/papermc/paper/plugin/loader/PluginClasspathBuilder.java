// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package io.papermc.paper.plugin.loader;

import java.nio.file.Path;

/**
 * Libraries added here join the plugin's class loader.
 */
public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(Path library);
}
