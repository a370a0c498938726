// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Date;

import org.bukkit.entity.Player;

public final class OfflinePlayer {
    private final PlayerProfile profile;

    public OfflinePlayer(String name) {
        this.profile = new PlayerProfile(name);
    }

    public BanEntry<PlayerProfile> ban(String reason, Date expires, String source) {
        return profileBans().addBan(profile, reason, expires, source);
    }

    public boolean isBanned() {
        return profileBans().isBanned(profile);
    }

    /**
     * Finds the online player by exact name here, whereas Bukkit looks the player up by UUID.
     */
    public Player getPlayer() {
        return Bukkit.getPlayerExact(profile.getName());
    }

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    private static BanList<PlayerProfile> profileBans() {
        return Bukkit.getBanList(BanList.Type.PROFILE);
    }
}
