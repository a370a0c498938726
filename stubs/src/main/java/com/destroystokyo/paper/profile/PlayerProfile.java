// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package com.destroystokyo.paper.profile;

import java.util.Locale;

// Names match case-insensitively, so one profile stands for "Steve" and "steve".
public final class PlayerProfile {
    private final String name;

    public PlayerProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile profile && profile.name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }
}
