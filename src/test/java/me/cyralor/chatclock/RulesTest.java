/*
 * Pins down the rules beneath the admin commands: how durations parse, when a plain command turns
 * temporary, which errors print and leave the data alone, how ids are shared and spent, when mutes
 * and warnings expire, and how config values and their fallbacks shape chat. Every test except the
 * first goes through ConsoleRun on a fresh folder. The duration test calls TimeParser directly.
 */
package me.cyralor.chatclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and error paths that the jobs rest on.
 */
final class RulesTest {
    @TempDir
    Path folder;

    @Test
    void parsesDurations() {
        // "mo" means 30 days while capital "M" means minutes, so the units are case-sensitive.
        assertEquals(Duration.ofDays(30), TimeParser.parse("1mo"));
        assertEquals(Duration.ofMinutes(1), TimeParser.parse("1M"));
        // Spaces around the text are ignored and units add up: 1d + 12h + 5s is 36 hours and 5
        // seconds.
        assertEquals(Duration.ofHours(36).plusSeconds(5), TimeParser.parse(" 1d12h5s "));
        // Rejected inputs include a space inside, a number with no unit, empty text, zero, words,
        // and sizes whose number or total is too large to hold.
        for (String invalid : new String[] {"1d x2h", "1d2", "", "0m", "99999999999999999999d", "999999999999999d", "614891469123651721mo", "spam"}) {
            assertFalse(TimeParser.isDuration(invalid), invalid);
        }
    }

    @Test
    void plainCommandsAreTemporaryOnlyWithADurationSecond() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        // "spam" is not a duration, so Alex's whole rest of the line becomes the reason of a plain
        // MUTE. Steve's "1h" in second place makes the command a TEMPMUTE.
        run.type("adminmute Alex spam here", "adminmute Steve 1h spam");
        FileConfiguration data = run.data();
        assertEquals("MUTE", data.getString("history.1.action", ""));
        assertEquals("spam here", data.getString("history.1.reason", ""));
        // Mutes are stored under the lowercased name, and -1 marks no expiry.
        assertEquals(-1L, data.getLong("mutes.alex.expires", 0L));
        assertEquals("TEMPMUTE", data.getString("history.2.action", ""));
        assertEquals("spam", data.getString("history.2.reason", ""));
    }

    @Test
    void reportsUsageAndBadValues() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        assertEquals("[Admin] Usage: /admintempban <player> <duration> [reason]\n", run.type("admintempban Steve"));
        assertEquals("[Admin] Usage: /adminnote <player> <text>\n", run.type("adminnote Steve"));
        assertEquals("[Admin] Invalid duration.\n", run.type("admintempmute Steve soon"));
        // A number this large is reported as an invalid duration, not a usage error.
        assertEquals("[Admin] Invalid duration.\n", run.type("admintempmute Steve 999999999999d"));
        assertEquals("[Admin] ID must be a number.\n", run.type("adminunwarn one"));
        assertEquals("[Admin] Invalid IP address.\n", run.type("adminunban 1:2:zz"));
        // None of the failed commands took an id.
        assertEquals(1, run.data().getInt("next-id", 0));
    }

    @Test
    void ipBanOfAnOfflineNameWritesNothing() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        assertEquals("[Admin] For IP ban, the player must be online or you must write an IP.\n", run.type("adminbanip Nobody"));
        assertTrue(run.type("adminbanlist").endsWith("IP bans:\n- none\n"));
        // The refusal writes no history entry either.
        assertFalse(run.data().contains("history"));
    }

    @Test
    void warningsAndNotesShareOneIdSequenceAndAreRemovedOnce() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        assertEquals("[Admin] Warning #1 added for Steve.\n[Admin] Note #2 added for Steve.\n[Admin] Warning #3 added for Alex.\n",
                run.type("adminwarn Steve spam", "adminnote Steve spams", "adminwarn Alex caps"));
        assertEquals("[Admin] Removed warning #1.\n[Admin] Warning not found or already inactive.\n"
                + "[Admin] Warning not found or already inactive.\n", run.type("adminunwarn 1", "adminunwarn 1", "adminunwarn 2"));
        assertEquals("[Admin] Removed note #2.\n[Admin] Note not found or already inactive.\n", run.type("adminunnote 2", "adminunnote 2"));
        // Successful removals also take ids: 1 warn, 2 note, 3 warn, 4 unwarn, 5 unnote, so the
        // next warning is #6. Failed removals take none.
        assertEquals("[Admin] Warning #6 added for Steve.\n", run.type("adminwarn Steve again"));
    }

    @Test
    void expiredMutesAndWarningsNoLongerCount() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Alex 203.0.113.9", "admintempmute Alex 1s caps", "admintempwarn Alex 1s spam", "adminwarn Alex 1h caps");
        // Sleeping 1.1 seconds lets the 1s mute and the 1s warning expire.
        Thread.sleep(1100);
        assertTrue(run.type("chat Alex hi").contains("<Alex> hi"));
        // Only the 1h warning still counts.
        assertTrue(run.type("admincheck Alex").contains("Muted: no\nActive warnings: 1\n"));
    }

    @Test
    void blocksOnlyListedCommandsWhileBlockingIsOn() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Alex 203.0.113.9", "adminmute Alex");
        // /spawn is not on the blocked list, so it reaches the server, which answers that it knows
        // no such command.
        assertEquals("[Alex] Unknown command. Type \"/help\" for help.\n", run.type("chat Alex /spawn"));
        run.configure("block-muted-commands: true", "block-muted-commands: false");
        // With blocking off, even /msg passes through to the server.
        assertEquals("[Alex] Unknown command. Type \"/help\" for help.\n", run.type("chat Alex /msg Steve hi"));
    }

    @Test
    void chatFormatKeepsUnknownTokensAndALonePercent() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.configure("'[%time%] %player%: %message%'", "'%rank% %player% >> %message% 100%'");
        // %rank% is not a token and is printed as written, and the trailing lone % survives.
        assertTrue(run.type("join Steve 203.0.113.5", "chat Steve hi").endsWith("\n%rank% Steve >> hi 100%\n"));
    }

    @Test
    void invalidTimezoneAndTimeFormatFallBack() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.configure("timezone: Europe/Zagreb", "timezone: Mars/Olympus");
        // Both bad values are in the file at this reload, so it warns about each and names the
        // fallbacks.
        String reload = run.configure("time-format: HH:mm", "time-format: 'HH:mm {'");
        assertTrue(reload.startsWith("[WARNING] [BriskAdminClock] Invalid timezone 'Mars/Olympus'. Using Europe/Zagreb.\n"
                + "[WARNING] [BriskAdminClock] Invalid time-format 'HH:mm {'. Using HH:mm.\n"), reload);
        // The chat line still shows an HH:mm clock after the fallback.
        assertTrue(run.type("join Steve 203.0.113.5", "chat Steve hi").matches("(?s).*\n\\[\\d\\d:\\d\\d\\] Steve: hi\n"));
    }
}
