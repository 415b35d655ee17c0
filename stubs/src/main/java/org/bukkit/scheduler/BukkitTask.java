// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    long nextRun;
    final long period;
    boolean cancelled;

    BukkitTask(Runnable task, long nextRun, long period) {
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
