// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BanList<T> {
    public enum Type {
        PROFILE, IP
    }

    private final Map<T, BanEntry<T>> entries = new LinkedHashMap<>();

    // Who banned is not kept: nothing here shows it.
    public BanEntry<T> addBan(T target, String reason, Date expires, String source) {
        BanEntry<T> entry = new BanEntry<>(target, reason, expires);
        entries.remove(target);
        entries.put(target, entry);
        return entry;
    }

    public void pardon(T target) {
        entries.remove(target);
    }

    // An expired ban no longer counts.
    public BanEntry<T> getBanEntry(T target) {
        BanEntry<T> entry = entries.get(target);
        return entry == null || entry.getExpiration() != null && !entry.getExpiration().after(new Date()) ? null : entry;
    }

    public boolean isBanned(T target) {
        return getBanEntry(target) != null;
    }

    public Set<BanEntry<T>> getBanEntries() {
        Set<BanEntry<T>> active = new LinkedHashSet<>();
        for (T target : entries.keySet()) {
            if (isBanned(target)) {
                active.add(entries.get(target));
            }
        }
        return active;
    }
}
