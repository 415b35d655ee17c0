// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event;

/**
 * Handlers run in this order.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
