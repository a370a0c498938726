/*
 * Converts compact duration text such as "2h30m" into a Duration, and isDuration reports whether a
 * string would parse.
 */
package me.cyralor.chatclock;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TimeParser {
    /**
     * "mo" is tried before "m", so "1mo" reads as a month rather than one minute followed by a
     * stray "o".
     */
    private static final Pattern TOKEN = Pattern.compile("(\\d+)(mo|d|h|m|s)");

    private TimeParser() {
    }

    // Parses durations such as "1d12h"; tokens must be contiguous and a month counts as 30 days.
    static Duration parse(String input) {
        String value = input.toLowerCase(Locale.ROOT).trim();
        Matcher matcher = TOKEN.matcher(value);
        Duration duration = Duration.ZERO;
        int end = 0;
        while (matcher.find()) {
            // Any gap before a token, such as the space in "1d 2h", is unmatched text, so the
            // input is rejected.
            if (matcher.start() != end) {
                throw new IllegalArgumentException("Invalid duration.");
            }
            // A digit run too long for a long throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            long amount = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);
            // Amounts that fit a long can still overflow as days or seconds; that throws
            // ArithmeticException, which is rejected here as well.
            try {
                duration = duration.plus(switch (unit) {
                    case "mo" -> Duration.ofDays(Math.multiplyExact(amount, 30L));
                    case "d" -> Duration.ofDays(amount);
                    case "h" -> Duration.ofHours(amount);
                    case "m" -> Duration.ofMinutes(amount);
                    case "s" -> Duration.ofSeconds(amount);
                    default -> throw new IllegalArgumentException("Invalid duration unit.");
                });
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("Invalid duration.");
            }
            end = matcher.end();
        }
        // Catches trailing junk and empty input; "0s" sums to zero and is rejected too. For
        // example, "1d12h" gives 36 hours.
        if (end != value.length() || duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("Invalid duration.");
        }
        return duration;
    }

    static boolean isDuration(String input) {
        try {
            parse(input);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
