/*
 * Persists moderation data (mutes, warnings, notes and an action history) in admin-data.yml inside
 * the plugin data folder. The parsed YAML is held in memory, and the whole file is rewritten after
 * each change. Warnings, notes and history entries are stored under their id and draw from one
 * shared next-id counter, so an id is unique across all three sections. Mutes are stored under the
 * lower-cased player name instead. Every non-private instance method is synchronized on the
 * instance, so calls from different threads do not interleave. An expires value of zero or less
 * means permanent.
 */
package me.cyralor.chatclock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

final class AdminStorage {
    private final ChatClockPlugin plugin;
    private final File dataFile;
    /**
     * Null until load runs, which is why save checks it; the other methods read it directly, so
     * load must come first.
     */
    private FileConfiguration data;

    AdminStorage(ChatClockPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "admin-data.yml");
    }

    /**
     * Creates the data folder if needed, and only logs a warning when that fails. A missing file
     * parses as an empty configuration. A fresh file gets next-id 1 and is written at once, so the
     * counter exists before the first record is added.
     */
    synchronized void load() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
        if (!data.contains("next-id")) {
            data.set("next-id", 1);
            save();
        }
    }

    /**
     * Replaces the in-memory data with what the file now holds, so edits made to the file by hand
     * take effect.
     */
    synchronized void reload() {
        load();
    }

    /**
     * Writes the full in-memory tree. An IOException is logged, not thrown, so callers carry on
     * with data that may differ from the file.
     */
    synchronized void save() {
        if (data == null) {
            return;
        }
        try {
            data.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save admin-data.yml: " + exception.getMessage());
        }
    }

    /**
     * Returns null when the player has no mute entry or when its expiry has passed. Expired
     * entries are not removed here; they only stop counting. Missing fields fall back to defaults,
     * and created becomes the current time.
     */
    synchronized MuteRecord activeMute(String playerName) {
        String path = "mutes." + key(playerName);
        if (!data.isConfigurationSection(path)) {
            return null;
        }
        // A missing expires reads as -1, which isExpired treats as permanent.
        long expires = data.getLong(path + ".expires", -1L);
        if (isExpired(expires)) {
            return null;
        }
        return new MuteRecord(
                data.getString(path + ".target-name", playerName),
                data.getString(path + ".staff", "Console"),
                data.getString(path + ".reason", plugin.defaultReason()),
                data.getLong(path + ".created", System.currentTimeMillis()),
                expires
        );
    }

    /**
     * Writes under the lower-cased name, so a new mute replaces any earlier one for that player
     * however the name was capitalised. created is always the time of this call.
     */
    synchronized void setMute(String targetName, String staff, String reason, long expires) {
        String path = "mutes." + key(targetName);
        data.set(path + ".target-name", targetName);
        data.set(path + ".staff", staff);
        data.set(path + ".reason", reason);
        data.set(path + ".created", System.currentTimeMillis());
        data.set(path + ".expires", expires);
        save();
    }

    /**
     * Deletes the whole entry and saves only when one exists. An entry whose expiry has already
     * passed still counts, so it is deleted and true is returned.
     */
    synchronized boolean removeMute(String playerName) {
        String path = "mutes." + key(playerName);
        if (!data.isConfigurationSection(path)) {
            return false;
        }
        data.set(path, null);
        save();
        return true;
    }

    /**
     * Takes one id and uses it both for warnings.<id> and for the matching history entry, so
     * warning 7 is logged as history 7. The counter bump, the warning and the history entry reach
     * the file in a single save.
     */
    synchronized int addWarning(String targetName, String staff, String reason, long expires) {
        int id = nextId();
        String path = "warnings." + id;
        data.set(path + ".id", id);
        data.set(path + ".target-key", key(targetName));
        data.set(path + ".target-name", targetName);
        data.set(path + ".staff", staff);
        data.set(path + ".reason", reason);
        data.set(path + ".created", System.currentTimeMillis());
        data.set(path + ".expires", expires);
        data.set(path + ".active", true);
        // A positive expiry is logged as TEMPWARN; zero or less is logged as WARN.
        addHistoryWithId(id, expires > 0 ? "TEMPWARN" : "WARN", targetName, staff, reason, expires);
        save();
        return id;
    }

    /**
     * Only an existing warning that is still active can be removed. It is flagged inactive rather
     * than deleted, so it stays in the file. The UNWARN history line gets its own fresh id from
     * addHistory, which also saves.
     */
    synchronized boolean removeWarning(int id, String staff) {
        String path = "warnings." + id;
        if (!data.isConfigurationSection(path) || !data.getBoolean(path + ".active", true)) {
            return false;
        }
        data.set(path + ".active", false);
        addHistory("UNWARN", data.getString(path + ".target-name", "unknown"), staff, "Removed warning #" + id, -1L);
        save();
        return true;
    }

    /**
     * Uses the same id sharing as addWarning, so note 9 and its NOTE history entry both get id 9.
     * Notes keep their content under text, not reason, and carry no expiry.
     */
    synchronized int addNote(String targetName, String staff, String text) {
        int id = nextId();
        String path = "notes." + id;
        data.set(path + ".id", id);
        data.set(path + ".target-key", key(targetName));
        data.set(path + ".target-name", targetName);
        data.set(path + ".staff", staff);
        data.set(path + ".text", text);
        data.set(path + ".created", System.currentTimeMillis());
        data.set(path + ".active", true);
        addHistoryWithId(id, "NOTE", targetName, staff, text, -1L);
        save();
        return id;
    }

    /**
     * Mirrors removeWarning for notes and logs UNNOTE instead.
     */
    synchronized boolean removeNote(int id, String staff) {
        String path = "notes." + id;
        if (!data.isConfigurationSection(path) || !data.getBoolean(path + ".active", true)) {
            return false;
        }
        data.set(path + ".active", false);
        addHistory("UNNOTE", data.getString(path + ".target-name", "unknown"), staff, "Removed note #" + id, -1L);
        save();
        return true;
    }

    /**
     * The two active lists drop inactive and expired entries. historyFor keeps every entry for the
     * player, including UNWARN and UNNOTE lines.
     */
    synchronized List<StoredRecord> activeWarnings(String targetName) {
        return recordsFor("warnings", targetName, true);
    }

    synchronized List<StoredRecord> activeNotes(String targetName) {
        return recordsFor("notes", targetName, true);
    }

    synchronized List<StoredRecord> historyFor(String targetName) {
        return recordsFor("history", targetName, false);
    }

    /**
     * Used for standalone history lines. Unlike addHistoryWithId, it draws a fresh id itself and
     * saves.
     */
    synchronized int addHistory(String action, String targetName, String staff, String reason, long expires) {
        int id = nextId();
        addHistoryWithId(id, action, targetName, staff, reason, expires);
        save();
        return id;
    }

    /**
     * Neither draws an id nor saves; callers supply the id and save afterwards.
     */
    private void addHistoryWithId(int id, String action, String targetName, String staff, String reason, long expires) {
        String path = "history." + id;
        data.set(path + ".id", id);
        data.set(path + ".action", action);
        data.set(path + ".target-key", key(targetName));
        data.set(path + ".target-name", targetName);
        data.set(path + ".staff", staff);
        data.set(path + ".reason", reason);
        data.set(path + ".created", System.currentTimeMillis());
        data.set(path + ".expires", expires);
        data.set(path + ".active", true);
    }

    /**
     * Scans every child of the given root and keeps those whose target-key matches the lower-cased
     * name. When onlyActive is set, entries flagged inactive or past their expiry are skipped.
     * Returns an empty list when the root section does not exist yet.
     */
    private List<StoredRecord> recordsFor(String root, String targetName, boolean onlyActive) {
        List<StoredRecord> records = new ArrayList<>();
        ConfigurationSection section = data.getConfigurationSection(root);
        if (section == null) {
            return records;
        }
        String targetKey = key(targetName);
        for (String idKey : section.getKeys(false)) {
            String path = root + "." + idKey;
            if (!targetKey.equals(data.getString(path + ".target-key", ""))) {
                continue;
            }
            // Entries with no active flag count as active.
            boolean active = data.getBoolean(path + ".active", true);
            long expires = data.getLong(path + ".expires", -1L);
            if (onlyActive && (!active || isExpired(expires))) {
                continue;
            }
            // A missing id falls back to the section key parsed as a number. A missing action
            // defaults to NOTE under notes and WARN elsewhere, since warning and note entries
            // store no action. Reason and text fall back to each other, so a note, which has only
            // text, fills both fields.
            records.add(new StoredRecord(
                    data.getInt(path + ".id", parseId(idKey)),
                    data.getString(path + ".action", root.equals("notes") ? "NOTE" : "WARN"),
                    data.getString(path + ".target-name", targetName),
                    data.getString(path + ".staff", "Console"),
                    data.getString(path + ".reason", data.getString(path + ".text", "")),
                    data.getString(path + ".text", data.getString(path + ".reason", "")),
                    data.getLong(path + ".created", 0L),
                    expires,
                    active
            ));
        }
        // Highest id first; nextId hands out ascending ids, so the newest entry leads.
        records.sort(Comparator.comparingInt(StoredRecord::id).reversed());
        return records;
    }

    /**
     * Returns the stored counter and stores the next value in memory only; the caller's save
     * persists it. Starting from 1, three calls return 1, 2 and 3 and leave next-id at 4.
     */
    private int nextId() {
        int id = data.getInt("next-id", 1);
        data.set("next-id", id + 1);
        return id;
    }

    /**
     * Any key that is not a number maps to id 0.
     */
    private int parseId(String idKey) {
        try {
            return Integer.parseInt(idKey);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Zero or negative means no expiry. With expires set to now minus one, the record is expired;
     * with -1 it never is.
     */
    private boolean isExpired(long expires) {
        return expires > 0 && expires <= System.currentTimeMillis();
    }

    /**
     * Locale.ROOT keeps lower-casing the same on every server locale, so "Steve" and "STEVE" both
     * map to "steve".
     */
    static String key(String playerName) {
        return playerName.toLowerCase(Locale.ROOT);
    }
    /**
     * Snapshot of one mute entry as returned by activeMute.
     */
    record MuteRecord(String targetName, String staff, String reason, long created, long expires) {
    }

    /**
     * One warning, note or history entry as built by recordsFor. action, reason and text may hold
     * fallback values when the entry lacks them.
     */
    record StoredRecord(
            int id,
            String action,
            String targetName,
            String staff,
            String reason,
            String text,
            long created,
            long expires,
            boolean active
    ) {
    }
}
