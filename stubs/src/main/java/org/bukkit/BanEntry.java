// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetAddress;
import java.util.Date;

public final class BanEntry<T> {
    private final T target;
    private final String reason;
    private final Date expiration;

    BanEntry(T target, String reason, Date expiration) {
        this.target = target;
        this.reason = reason;
        this.expiration = expiration;
    }

    public String getTarget() {
        return target instanceof PlayerProfile profile ? profile.getName() : ((InetAddress) target).getHostAddress();
    }

    public String getReason() {
        return reason;
    }

    public Date getExpiration() {
        return expiration;
    }
}
