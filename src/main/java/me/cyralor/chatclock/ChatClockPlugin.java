/*
 * Plugin entry point that reads the clock settings from config, opens AdminStorage and wires the
 * admin commands and listeners. Player chat is re-rendered per viewer, so the console, in-game
 * players or both see a time-stamped line built from chat-format. Say commands arriving as server
 * commands are replaced by a broadcast in the same format. Settings used on the chat path are
 * cached in fields by reloadAllSettings, while the admin message helpers read the live config on
 * each call. Times use the configured zone, falling back to Europe/Zagreb when the setting is
 * invalid.
 */
package me.cyralor.chatclock;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatClockPlugin extends JavaPlugin implements Listener {
    /**
     * All of these share one AdminCommand instance as executor and tab completer. A name not
     * declared in plugin.yml is logged and skipped in onEnable.
     */
    private static final String[] ADMIN_COMMANDS = {
            "adminban", "admintempban", "adminunban",
            "adminbanip", "admintempipban",
            "adminkick",
            "adminmute", "admintempmute", "adminunmute",
            "adminwarn", "admintempwarn", "adminunwarn",
            "adminnote", "adminnotes", "adminunnote",
            "admincheck", "adminhistory", "adminbanlist",
            "adminreload"
    };

    /**
     * Cached by reloadAllSettings and read by the chat handlers, so they must be set before the
     * listeners are registered.
     */
    private ZoneId zoneId;
    private DateTimeFormatter timeFormatter;
    private DateTimeFormatter adminTimeFormatter;
    private String chatFormat;
    private boolean showClockInConsole;
    private boolean showClockInMinecraftChat;
    private AdminStorage storage;

    /**
     * Order matters here. The config is written out and read before storage is created. Storage is
     * loaded before AdminCommand and AdminListener receive it. Listeners are registered last, once
     * every field they use is set.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadAllSettings();
        this.storage = new AdminStorage(this);
        this.storage.load();
        AdminCommand adminCommand = new AdminCommand(this, storage);
        for (String commandName : ADMIN_COMMANDS) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                getLogger().warning("Command /" + commandName + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(adminCommand);
            command.setTabCompleter(adminCommand);
        }
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new AdminListener(this, storage), this);
        getLogger().info("BriskAdminClock enabled with timezone " + zoneId.getId() + ".");
    }

    @Override
    public void onDisable() {
        // storage is still null if enabling failed before it was created. Each change is already
        // saved as it happens, so this is a final write.
        if (storage != null) {
            storage.save();
        }
    }

    /**
     * HIGHEST runs after lower-priority listeners, so any renderer they set is the one captured
     * below. Cancelled chat is skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        if (!showClockInConsole && !showClockInMinecraftChat) {
            return;
        }
        if (showClockInConsole) {
            // The console is added as a viewer so the renderer below is also called for it, which
            // is how the console line gets the clock.
            event.viewers().add(getServer().getConsoleSender());
        }
        // Captured before replacement, so the fallback branches call the previous renderer instead
        // of the new lambda.
        ChatRenderer originalRenderer = event.renderer();
        event.renderer((source, sourceDisplayName, message, viewer) -> {
            // The console gets the clocked line only when show-clock-in-console is on, and players
            // only when show-clock-in-minecraft-chat is on. Otherwise the previous rendering is
            // kept.
            if (isConsoleViewer(viewer)) {
                return showClockInConsole
                        ? renderChatMessage(sourceDisplayName, message)
                        : originalRenderer.render(source, sourceDisplayName, message, viewer);
            }
            return showClockInMinecraftChat
                    ? renderChatMessage(sourceDisplayName, message)
                    : originalRenderer.render(source, sourceDisplayName, message, viewer);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onServerSay(ServerCommandEvent event) {
        // The line splits at the first whitespace run, so "say hello  there" gives the command
        // "say" and the message "hello  there". A bare "say" leaves the event untouched.
        String commandLine = event.getCommand().trim();
        String[] parts = commandLine.split("\\s+", 2);
        if (parts.length < 2 || !isSayCommand(parts[0])) {
            return;
        }
        // With both clock options off, the server's own say runs unchanged.
        if (!showClockInConsole && !showClockInMinecraftChat) {
            return;
        }

        // Cancelled so the server does not broadcast its own copy as well.
        event.setCancelled(true);
        Component rawMessage = Component.text(parts[1]);
        Component clockedMessage = renderChatMessage(Component.text("Server"), rawMessage);
        // Players see the clocked line only when that option is on; otherwise they get a plain
        // "[Server] " prefix before the message text.
        Component chatMessage = showClockInMinecraftChat
                ? clockedMessage
                : Component.text("[Server] ").append(rawMessage);

        getServer().getOnlinePlayers().forEach(player -> player.sendMessage(chatMessage));

        CommandSender sender = event.getSender();
        // A sender other than the console gets the same line players see. The console gets only
        // the clocked version, and only when the console clock is on.
        if (!isConsoleSender(sender)) {
            sender.sendMessage(chatMessage);
        }
        if (showClockInConsole) {
            getServer().getConsoleSender().sendMessage(clockedMessage);
        }
    }


    /**
     * Re-reads config.yml and refreshes every cached setting. An invalid timezone or time-format
     * is replaced by its default with a warning rather than failing. The admin date pattern is
     * fixed, not configurable.
     */
    void reloadAllSettings() {
        reloadConfig();
        FileConfiguration config = getConfig();
        zoneId = readZoneId(config.getString("timezone", "Europe/Zagreb"));
        timeFormatter = readTimeFormatter(config.getString("time-format", "HH:mm"));
        adminTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        chatFormat = config.getString("chat-format", "[%time%] %player%: %message%");
        showClockInConsole = config.getBoolean("show-clock-in-console", true);
        showClockInMinecraftChat = config.getBoolean("show-clock-in-minecraft-chat", false);
    }

    /**
     * Both getters read the live config on each call, so a reload applies without any caching
     * here.
     */
    String adminPermission() {
        return getConfig().getString("admin.permission", "briskadmin.admin");
    }

    String defaultReason() {
        return getConfig().getString("admin.default-reason", "No reason provided.");
    }

    /**
     * Zero or less means permanent, matching how AdminStorage stores expiries. Any other value is
     * shown in the configured zone as day.month.year hours:minutes.
     */
    String formatAdminTime(long epochMillis) {
        if (epochMillis <= 0) {
            return "permanent";
        }
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId).format(adminTimeFormatter);
    }

    String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    String configuredMessage(String path) {
        // A missing message key yields an empty string.
        return color(getConfig().getString("messages." + path, ""));
    }

    /**
     * Placeholders are replaced in the given order after '&' codes are translated, so '&' codes
     * inside a value stay literal. The result is then parsed as section-sign legacy text.
     */
    Component configuredComponent(String path, Placeholder... placeholders) {
        String message = configuredMessage(path);
        for (Placeholder placeholder : placeholders) {
            message = message.replace(placeholder.key(), placeholder.value());
        }
        return LegacyComponentSerializer.legacySection().deserialize(message);
    }

    void sendAdminMessage(CommandSender sender, String message) {
        // The prefix and the message are each colour-translated and sent as one legacy string.
        sender.sendMessage(configuredMessage("prefix") + color(message));
    }

    /**
     * key is matched literally, so it must include whatever delimiters the message uses around it.
     */
    record Placeholder(String key, String value) {
    }

    /**
     * An unknown or malformed zone id throws DateTimeException, and that falls back to
     * Europe/Zagreb.
     */
    private ZoneId readZoneId(String value) {
        try {
            return ZoneId.of(value);
        } catch (DateTimeException exception) {
            getLogger().warning("Invalid timezone '" + value + "'. Using Europe/Zagreb.");
            return ZoneId.of("Europe/Zagreb");
        }
    }

    /**
     * appendPattern rejects a bad pattern with IllegalArgumentException. The built formatter uses
     * the default locale.
     */
    private DateTimeFormatter readTimeFormatter(String value) {
        try {
            return new DateTimeFormatterBuilder().appendPattern(value).toFormatter();
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Invalid time-format '" + value + "'. Using HH:mm.");
            return DateTimeFormatter.ofPattern("HH:mm");
        }
    }

    /**
     * Accepts "say", "/say" and any namespaced form ending in ":say", case-insensitively. For
     * example, "/Minecraft:Say" becomes "minecraft:say" and matches.
     */
    private boolean isSayCommand(String commandName) {
        String lowerCommand = commandName.toLowerCase(Locale.ROOT);
        if (lowerCommand.startsWith("/")) {
            lowerCommand = lowerCommand.substring(1);
        }
        return lowerCommand.equals("say") || lowerCommand.endsWith(":say");
    }

    private boolean isConsoleViewer(Audience viewer) {
        return viewer instanceof ConsoleCommandSender;
    }

    private boolean isConsoleSender(CommandSender sender) {
        return sender instanceof ConsoleCommandSender;
    }

    private Component renderChatMessage(Component playerName, Component message) {
        // The clock is read at render time, once per call in the configured zone.
        String time = ZonedDateTime.now(zoneId).format(timeFormatter);
        return renderConfiguredFormat(time, playerName, message);
    }

    // Walks the format string and replaces %time%, %player% and %message% tokens; unknown tokens stay as text.
    private Component renderConfiguredFormat(String time, Component playerName, Component message) {
        // With the default "[%time%] %player%: %message%", the pieces appended are "[", the time,
        // "] ", the name, ": " and the message.
        Component result = Component.empty();
        int index = 0;
        while (index < chatFormat.length()) {
            int tokenStart = chatFormat.indexOf('%', index);
            if (tokenStart == -1) {
                return result.append(Component.text(chatFormat.substring(index)));
            }
            if (tokenStart > index) {
                result = result.append(Component.text(chatFormat.substring(index, tokenStart)));
            }
            int tokenEnd = chatFormat.indexOf('%', tokenStart + 1);
            // A lone '%' with no closing partner is kept as text, together with everything after
            // it.
            if (tokenEnd == -1) {
                return result.append(Component.text(chatFormat.substring(tokenStart)));
            }
            String token = chatFormat.substring(tokenStart, tokenEnd + 1);
            // Moves past the closing '%' of a recognised token; the default branch moves it back
            // one.
            index = tokenEnd + 1;
            result = switch (token) {
                case "%time%" -> result.append(Component.text(time));
                case "%player%" -> result.append(playerName);
                case "%message%" -> result.append(message);
                // Unknown text is kept, and scanning resumes on its closing percent sign, which may
                // open the next token, as in "100% %player%".
                default -> {
                    index = tokenEnd;
                    yield result.append(Component.text(chatFormat.substring(tokenStart, tokenEnd)));
                }
            };
        }
        return result;
    }
}
