// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit;

public final class ChatColor {
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == altColorChar && CODES.indexOf(chars[index + 1]) >= 0) {
                chars[index] = '\u00a7';
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Null throws here; Bukkit returns null instead.
     */
    public static String stripColor(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
