/*
 * Handles the moderation commands. Each command name is routed to a handler that checks its
 * arguments, applies a ban, kick, mute, warning or note, writes a history entry to AdminStorage
 * and reports back to the sender. A tab completer suggests player names, duration presets and
 * reason presets according to argument position. Argument problems are thrown as
 * IllegalArgumentException and turned into red chat messages in one place, so handlers simply
 * throw. Bans go through the server's profile and IP ban lists, while mutes, warnings, notes and
 * history live in AdminStorage. Expiry times are epoch milliseconds, with -1 meaning permanent.
 */
package me.cyralor.chatclock;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class AdminCommand implements CommandExecutor, TabCompleter {
    private final ChatClockPlugin plugin;
    private final AdminStorage storage;

    AdminCommand(ChatClockPlugin plugin, AdminStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before dispatch, so no handler, including reload, runs for a sender without the
        // configured admin permission. Returning true keeps Bukkit from also printing the usage
        // text.
        if (!sender.hasPermission(plugin.adminPermission())) {
            sender.sendMessage(plugin.configuredMessage("no-permission"));
            return true;
        }

        try {
            // The registered command name selects the handler, not the alias that was typed. The
            // plain ban, IP ban, mute and warn commands become temporary when their second
            // argument is recognised as a duration, so /adminban Steve 7d griefing behaves like
            // /admintempban. An unknown name returns false, which makes Bukkit show the command's
            // usage.
            return switch (command.getName().toLowerCase(Locale.ROOT)) {
                case "adminban" -> ban(sender, args, hasSmartDuration(args));
                case "admintempban" -> ban(sender, args, true);
                case "adminunban" -> unban(sender, args);
                case "adminbanip" -> banIp(sender, args, hasSmartDuration(args));
                case "admintempipban" -> banIp(sender, args, true);
                case "adminkick" -> kick(sender, args);
                case "adminmute" -> mute(sender, args, hasSmartDuration(args));
                case "admintempmute" -> mute(sender, args, true);
                case "adminunmute" -> unmute(sender, args);
                case "adminwarn" -> warn(sender, args, hasSmartDuration(args));
                case "admintempwarn" -> warn(sender, args, true);
                case "adminunwarn" -> unwarn(sender, args);
                case "adminnote" -> note(sender, args);
                case "adminnotes" -> notes(sender, args);
                case "adminunnote" -> unnote(sender, args);
                case "admincheck" -> check(sender, args);
                case "adminhistory" -> history(sender, args);
                case "adminbanlist" -> banList(sender);
                case "adminreload" -> reload(sender);
                default -> false;
            };
        } catch (IllegalArgumentException exception) {
            plugin.sendAdminMessage(sender, "&c" + exception.getMessage());
            return true;
        }
    }

    private boolean ban(CommandSender sender, String[] args, boolean temporary) {
        // Temporary forms need the duration as the second argument. They therefore require two
        // arguments and take the reason from index 2, while permanent forms take it from index 1.
        requireArgs(args, temporary ? 2 : 1, temporary ? "/admintempban <player> <duration> [reason]" : "/adminban <player> [duration] [reason]");
        String targetName = args[0];
        // -1 marks a permanent ban. It becomes a null Date below, which the ban API treats as no
        // expiry.
        long expires = temporary ? expiresFrom(args[1]) : -1L;
        String reason = reason(args, temporary ? 2 : 1);

        // The player is looked up by name rather than required to be online. The kick below
        // applies only if they are connected.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        Date expiresDate = expires > 0L ? new Date(expires) : null;
        target.ban(reason, expiresDate, sender.getName());

        Player online = target.getPlayer();
        if (online != null) {
            online.kick(plugin.configuredComponent(temporary ? "tempban-message" : "ban-message",
                    new ChatClockPlugin.Placeholder("%reason%", reason),
                    new ChatClockPlugin.Placeholder("%until%", plugin.formatAdminTime(expires))));
        }

        // The history action reflects the effective mode, so an /adminban with a duration is
        // logged as TEMPBAN.
        storage.addHistory(temporary ? "TEMPBAN" : "BAN", targetName, sender.getName(), reason, expires);
        plugin.sendAdminMessage(sender, "&aBanned &f" + targetName + "&a. Reason: &f" + reason);
        return true;
    }

    private boolean unban(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminunban <player|ip>");
        String target = args[0];

        // Anything that passes looksLikeIp is treated as an address and pardoned from the IP ban
        // list. Everything else is treated as a player name.
        if (looksLikeIp(target)) {
            pardonIp(sender, target);
            return true;
        }

        pardonPlayer(target);

        // The history entry and the confirmation are written whether or not the player actually
        // had a ban.
        storage.addHistory("UNBAN", target, sender.getName(), "Unbanned", -1L);
        plugin.sendAdminMessage(sender, "&aUnbanned &f" + target + "&a.");
        return true;
    }

    private boolean banIp(CommandSender sender, String[] args, boolean temporary) {
        requireArgs(args, temporary ? 2 : 1, temporary ? "/admintempipban <player|ip> <duration> [reason]" : "/adminbanip <player|ip> [duration] [reason]");
        String target = args[0];
        long expires = temporary ? expiresFrom(args[1]) : -1L;
        String reason = reason(args, temporary ? 2 : 1);
        // A name of an online player resolves to that player's connection address. Otherwise the
        // text must be an IP literal, or an error is raised before anything is banned.
        InetAddress address = resolveAddress(target);

        ipBanList().addBan(address, reason, expires > 0L ? new Date(expires) : null, sender.getName());

        // Every online player connected from the banned address is kicked, which can include
        // several accounts sharing it. Players whose address is unknown are skipped.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() == null) {
                continue;
            }
            if (online.getAddress().getAddress().equals(address)) {
                online.kick(plugin.configuredComponent(temporary ? "tempban-message" : "ban-message",
                        new ChatClockPlugin.Placeholder("%reason%", reason),
                        new ChatClockPlugin.Placeholder("%until%", plugin.formatAdminTime(expires))));
            }
        }

        // History records the text as typed, which may be a player name rather than the resolved
        // address shown in the confirmation.
        storage.addHistory(temporary ? "TEMPIPBAN" : "IPBAN", target, sender.getName(), reason, expires);
        plugin.sendAdminMessage(sender, "&aIP banned &f" + address.getHostAddress() + "&a. Reason: &f" + reason);
        return true;
    }

    private boolean kick(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminkick <player> [reason]");
        // Matches the exact name among online players only, so kicking an offline name is an error
        // rather than a no-op.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            throw new IllegalArgumentException("Player is not online.");
        }
        String reason = reason(args, 1);
        // The kick template shares its placeholders with the ban messages, so %until% is filled
        // with a fixed word.
        target.kick(plugin.configuredComponent("kick-message",
                new ChatClockPlugin.Placeholder("%reason%", reason),
                new ChatClockPlugin.Placeholder("%until%", "permanent")));
        storage.addHistory("KICK", target.getName(), sender.getName(), reason, -1L);
        plugin.sendAdminMessage(sender, "&aKicked &f" + target.getName() + "&a. Reason: &f" + reason);
        return true;
    }

    private boolean mute(CommandSender sender, String[] args, boolean temporary) {
        requireArgs(args, temporary ? 2 : 1, temporary ? "/admintempmute <player> <duration> [reason]" : "/adminmute <player> [duration] [reason]");
        String target = args[0];
        long expires = temporary ? expiresFrom(args[1]) : -1L;
        String reason = reason(args, temporary ? 2 : 1);
        // The mute is stored before any notification, so the chat listener blocks the player from
        // this point on. The message below is only informational.
        storage.setMute(target, sender.getName(), reason, expires);
        storage.addHistory(temporary ? "TEMPMUTE" : "MUTE", target, sender.getName(), reason, expires);

        Player online = Bukkit.getPlayerExact(target);
        if (online != null) {
            online.sendMessage(plugin.configuredMessage("muted-chat")
                    .replace("%reason%", reason)
                    .replace("%until%", plugin.formatAdminTime(expires)));
        }
        plugin.sendAdminMessage(sender, "&aMuted &f" + target + "&a until &f" + plugin.formatAdminTime(expires) + "&a.");
        return true;
    }

    private boolean unmute(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminunmute <player>");
        // The history entry is added even when no mute was removed. The reply tells the two cases
        // apart.
        boolean removed = storage.removeMute(args[0]);
        storage.addHistory("UNMUTE", args[0], sender.getName(), "Unmuted", -1L);
        plugin.sendAdminMessage(sender, removed ? "&aUnmuted &f" + args[0] + "&a." : "&eNo active mute found for &f" + args[0] + "&e.");
        return true;
    }

    private boolean warn(CommandSender sender, String[] args, boolean temporary) {
        requireArgs(args, temporary ? 2 : 1, temporary ? "/admintempwarn <player> <duration> [reason]" : "/adminwarn <player> [duration] [reason]");
        String target = args[0];
        long expires = temporary ? expiresFrom(args[1]) : -1L;
        String reason = reason(args, temporary ? 2 : 1);
        // The id returned by storage is the one /adminunwarn expects later.
        int id = storage.addWarning(target, sender.getName(), reason, expires);

        Player online = Bukkit.getPlayerExact(target);
        if (online != null) {
            online.sendMessage(plugin.configuredMessage("warned")
                    .replace("%reason%", reason)
                    .replace("%until%", plugin.formatAdminTime(expires)));
        }
        plugin.sendAdminMessage(sender, "&aWarning #&f" + id + " &aadded for &f" + target + "&a.");
        return true;
    }

    private boolean unwarn(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminunwarn <id>");
        // Warnings are removed by numeric id, not by player, and the removing staff name is passed
        // to storage.
        int id = parseId(args[0]);
        boolean removed = storage.removeWarning(id, sender.getName());
        plugin.sendAdminMessage(sender, removed ? "&aRemoved warning #&f" + id + "&a." : "&eWarning not found or already inactive.");
        return true;
    }

    private boolean note(CommandSender sender, String[] args) {
        requireArgs(args, 2, "/adminnote <player> <text>");
        String target = args[0];
        // Everything after the player name, joined with single spaces, becomes the note text. Two
        // arguments are required, so at least one word follows the name.
        String text = join(args, 1);
        int id = storage.addNote(target, sender.getName(), text);
        plugin.sendAdminMessage(sender, "&aNote #&f" + id + " &aadded for &f" + target + "&a.");
        return true;
    }

    private boolean notes(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminnotes <player>");
        List<AdminStorage.StoredRecord> notes = storage.activeNotes(args[0]);
        // The header shows the total number of active notes, while at most ten are listed.
        plugin.sendAdminMessage(sender, "&eActive notes for &f" + args[0] + "&e: &f" + notes.size());
        for (AdminStorage.StoredRecord note : first(notes, 10)) {
            sender.sendMessage(plugin.color("&7#" + note.id() + " &f" + note.text() + " &8- " + note.staff()));
        }
        return true;
    }

    private boolean unnote(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminunnote <id>");
        int id = parseId(args[0]);
        boolean removed = storage.removeNote(id, sender.getName());
        plugin.sendAdminMessage(sender, removed ? "&aRemoved note #&f" + id + "&a." : "&eNote not found or already inactive.");
        return true;
    }

    private boolean check(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/admincheck <player>");
        String target = args[0];
        // Mute, warnings and notes come from AdminStorage, while the ban status comes from
        // OfflinePlayer.isBanned. The report therefore mixes both sources.
        AdminStorage.MuteRecord mute = storage.activeMute(target);
        List<AdminStorage.StoredRecord> warnings = storage.activeWarnings(target);
        List<AdminStorage.StoredRecord> notes = storage.activeNotes(target);

        plugin.sendAdminMessage(sender, "&eCheck for &f" + target);
        sender.sendMessage(plugin.color("&7Muted: &f" + (mute == null ? "no" : "yes, until " + plugin.formatAdminTime(mute.expires()))));
        sender.sendMessage(plugin.color("&7Active warnings: &f" + warnings.size()));
        sender.sendMessage(plugin.color("&7Active notes: &f" + notes.size()));
        OfflinePlayer offline = Bukkit.getOfflinePlayer(target);
        boolean banned = offline.isBanned();
        sender.sendMessage(plugin.color("&7Banned: &f" + (banned ? "yes" : "no")));
        Player online = Bukkit.getPlayerExact(target);
        sender.sendMessage(plugin.color("&7Online: &f" + (online == null ? "no" : "yes")));
        return true;
    }

    private boolean history(CommandSender sender, String[] args) {
        requireArgs(args, 1, "/adminhistory <player>");
        // The header shows the full history size, but at most ten records are printed, in the
        // order storage returns them.
        List<AdminStorage.StoredRecord> history = storage.historyFor(args[0]);
        plugin.sendAdminMessage(sender, "&eHistory for &f" + args[0] + "&e: &f" + history.size());
        for (AdminStorage.StoredRecord record : first(history, 10)) {
            sender.sendMessage(plugin.color("&7#" + record.id() + " &c" + record.action() + " &f" + record.reason()
                    + " &8by " + record.staff() + " at " + plugin.formatAdminTime(record.created())));
        }
        return true;
    }

    private boolean banList(CommandSender sender) {
        plugin.sendAdminMessage(sender, "&ePlayer bans:");
        // Each ban list is capped at ten printed entries, with a placeholder line when it is
        // empty. The counter is reset before the IP list.
        int shown = 0;
        for (BanEntry<?> entry : profileBanList().getBanEntries()) {
            sender.sendMessage(plugin.color("&7- &f" + entry.getTarget() + " &8reason: " + entry.getReason()));
            shown++;
            if (shown >= 10) {
                break;
            }
        }
        if (shown == 0) {
            sender.sendMessage(plugin.color("&7- none"));
        }

        plugin.sendAdminMessage(sender, "&eIP bans:");
        shown = 0;
        for (BanEntry<?> entry : ipBanList().getBanEntries()) {
            sender.sendMessage(plugin.color("&7- &f" + entry.getTarget() + " &8reason: " + entry.getReason()));
            shown++;
            if (shown >= 10) {
                break;
            }
        }
        if (shown == 0) {
            sender.sendMessage(plugin.color("&7- none"));
        }
        return true;
    }

    private boolean reload(CommandSender sender) {
        // Plugin settings are reloaded before storage, and the sender is told only after both
        // calls return.
        plugin.reloadAllSettings();
        storage.reload();
        plugin.sendAdminMessage(sender, "&aConfig and admin data reloaded.");
        return true;
    }

    private void pardonIp(CommandSender sender, String target) {
        try {
            // Unparseable text becomes an "Invalid IP address." error through the outer handler.
            // History is written only after the pardon call returns.
            InetAddress address = InetAddress.getByName(target);
            ipBanList().pardon(address);
            storage.addHistory("UNIPBAN", target, sender.getName(), "Unbanned IP", -1L);
            plugin.sendAdminMessage(sender, "&aUnbanned IP &f" + address.getHostAddress() + "&a.");
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException("Invalid IP address.");
        }
    }

    private InetAddress resolveAddress(String target) {
        Player online = Bukkit.getPlayerExact(target);
        if (online != null && online.getAddress() != null) {
            return online.getAddress().getAddress();
        }
        // Offline names are refused rather than passed to getByName, which would otherwise treat
        // them as host names.
        if (!looksLikeIp(target)) {
            throw new IllegalArgumentException("For IP ban, the player must be online or you must write an IP.");
        }
        try {
            return InetAddress.getByName(target);
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException("Invalid IP address.");
        }
    }

    private long expiresFrom(String input) {
        // Parsing is left to TimeParser. The addition can overflow for huge durations, raising
        // DateTimeException from Instant.plus or ArithmeticException from toEpochMilli, and both
        // are reported as an invalid duration. Example: at now = 1,000,000 ms, one hour yields
        // 4,600,000.
        Duration duration = TimeParser.parse(input);
        try {
            return Instant.now().plus(duration).toEpochMilli();
        } catch (DateTimeException | ArithmeticException exception) {
            throw new IllegalArgumentException("Invalid duration.");
        }
    }

    private String reason(String[] args, int start) {
        // The configured default reason is used when no words follow the start index. For example,
        // /admintempban Steve 1h has length 2 and start 2.
        if (args.length <= start) {
            return plugin.defaultReason();
        }
        return join(args, start);
    }

    private boolean hasSmartDuration(String[] args) {
        // Promotes the plain commands to temporary ones. A second argument that is not a duration
        // stays the first word of the reason.
        return args.length >= 2 && TimeParser.isDuration(args[1]);
    }

    /**
     * Returns an empty string when start is at or past the end of the array.
     */
    private String join(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < args.length; index++) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString();
    }

    private void requireArgs(String[] args, int count, String usage) {
        if (args.length < count) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
    }

    private int parseId(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("ID must be a number.");
        }
    }

    private boolean looksLikeIp(String value) {
        // Accepts a dotted quad of one-to-three-digit groups, or any text containing a colon,
        // which is taken as IPv6. Group values are not range-checked here.
        return value.matches("\\d{1,3}(\\.\\d{1,3}){3}") || value.contains(":");
    }

    private <T> List<T> first(List<T> values, int limit) {
        // Returns the list itself or a subList view, never a copy. Callers only iterate over it.
        return values.size() <= limit ? values : values.subList(0, limit);
    }

    private BanList<PlayerProfile> profileBanList() {
        return Bukkit.getBanList(BanList.Type.PROFILE);
    }

    private BanList<InetAddress> ipBanList() {
        return Bukkit.getBanList(BanList.Type.IP);
    }

    private void pardonPlayer(String targetName) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // Pardons by the offline player's profile, the same profile ban list that /adminbanlist
        // prints.
        profileBanList().pardon(target.getPlayerProfile());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions, matching the gate in onCommand.
        if (!sender.hasPermission(plugin.adminPermission())) {
            return List.of();
        }
        String name = command.getName().toLowerCase(Locale.ROOT);
        // For the first argument, offers names of online players that start with the typed text,
        // ignoring case. Offline targets are never suggested.
        if (args.length == 1 && needsPlayerName(name)) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    names.add(player.getName());
                }
            }
            return names;
        }
        // The second argument of a temporary command must be a duration, so only the configured
        // duration presets are offered.
        if (args.length == 2 && needsDuration(name)) {
            return matching(plugin.getConfig().getStringList("admin.duration-presets"), args[1]);
        }
        // The second argument of the plain commands may be either a duration or the first word of
        // the reason, so both preset lists are merged.
        if (args.length == 2 && supportsSmartDuration(name)) {
            List<String> suggestions = new ArrayList<>();
            suggestions.addAll(matching(plugin.getConfig().getStringList("admin.duration-presets"), args[1]));
            suggestions.addAll(matching(plugin.getConfig().getStringList("admin.reason-presets"), args[1]));
            return suggestions;
        }
        // reasonStart is the argument count at which the reason begins. Example: /adminban Steve
        // 1d sp has three arguments and a duration in args[1], so reasonStart is 3 and reason
        // presets matching sp are offered. With /adminban Steve hacking x it is 2, and the last
        // word is still completed.
        int reasonStart = reasonStart(name, args);
        if (reasonStart > 0 && args.length >= reasonStart) {
            return matching(plugin.getConfig().getStringList("admin.reason-presets"), args[args.length - 1]);
        }
        return List.of();
    }

    private boolean needsPlayerName(String command) {
        return switch (command) {
            case "adminban", "admintempban", "adminunban", "adminbanip", "admintempipban", "adminkick",
                    "adminmute", "admintempmute", "adminunmute", "adminwarn", "admintempwarn",
                    "adminnote", "adminnotes", "admincheck", "adminhistory" -> true;
            default -> false;
        };
    }

    private boolean needsDuration(String command) {
        return switch (command) {
            case "admintempban", "admintempipban", "admintempmute", "admintempwarn" -> true;
            default -> false;
        };
    }

    private boolean supportsSmartDuration(String command) {
        return switch (command) {
            case "adminban", "adminbanip", "adminmute", "adminwarn" -> true;
            default -> false;
        };
    }

    private int reasonStart(String command, String[] args) {
        // Values are 1-based argument positions, so 3 means the reason starts at the third
        // argument. -1 marks commands without a reason argument, which the caller skips.
        if (needsDuration(command)) {
            return 3;
        }
        if (supportsSmartDuration(command)) {
            return args.length >= 2 && TimeParser.isDuration(args[1]) ? 3 : 2;
        }
        return switch (command) {
            case "adminkick" -> 2;
            default -> -1;
        };
    }

    /**
     * A prefix filter that ignores case but keeps each preset's original casing. An empty prefix
     * matches every value.
     */
    private List<String> matching(List<String> values, String prefix) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                matches.add(value);
            }
        }
        return matches;
    }
}
