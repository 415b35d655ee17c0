// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.event;

/**
 * Holds the cancelled flag that the events marked Cancellable expose.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
