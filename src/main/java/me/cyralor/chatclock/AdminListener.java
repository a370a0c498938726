/*
 * Enforces mutes stored in AdminStorage. Chat from a muted player is cancelled, and commands from
 * a configured list are blocked for muted players. Both handlers run at LOWEST priority and ignore
 * events that are already cancelled.
 */
package me.cyralor.chatclock;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

final class AdminListener implements Listener {
    private final ChatClockPlugin plugin;
    private final AdminStorage storage;

    AdminListener(ChatClockPlugin plugin, AdminStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMutedChat(AsyncChatEvent event) {
        // AsyncChatEvent can fire off the main thread. The lookup and the cancel happen here,
        // while the reply is scheduled onto the main thread with runTask.
        AdminStorage.MuteRecord mute = storage.activeMute(event.getPlayer().getName());
        if (mute == null) {
            return;
        }

        event.setCancelled(true);
        Player player = event.getPlayer();
        plugin.getServer().getScheduler().runTask(plugin, () ->
                player.sendMessage(plugin.configuredMessage("muted-chat")
                        .replace("%reason%", mute.reason())
                        .replace("%until%", plugin.formatAdminTime(mute.expires()))));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMutedCommand(PlayerCommandPreprocessEvent event) {
        AdminStorage.MuteRecord mute = storage.activeMute(event.getPlayer().getName());
        // Command blocking can be switched off in config, and it stays on when the key is missing.
        if (mute == null || !plugin.getConfig().getBoolean("admin.block-muted-commands", true)) {
            return;
        }

        // Takes the first word, drops its leading slash and lowercases it, so /MSG Steve hi yields
        // msg. The comparison below is exact, so list entries must be lowercase and written
        // without the slash.
        String command = event.getMessage().split("\\s+", 2)[0].substring(1).toLowerCase(Locale.ROOT);
        List<String> blockedCommands = plugin.getConfig().getStringList("admin.muted-commands");
        if (!blockedCommands.contains(command)) {
            return;
        }

        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.configuredMessage("muted-command").replace("%command%", command));
    }
}
