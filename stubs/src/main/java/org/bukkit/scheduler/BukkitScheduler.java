// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

// The stand-in has one thread, so a task for it runs at once.
public final class BukkitScheduler {
    public void runTask(JavaPlugin plugin, Runnable task) {
        // Bukkit runs it on the next tick.
        task.run();
    }
}
