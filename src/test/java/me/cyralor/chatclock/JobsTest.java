/*
 * Drives the plug-in through the console of a test server, and each test gets a fresh server in
 * its own temporary folder. Each test builds a ConsoleRun, types console lines such as join, chat
 * and the admin commands, and checks the printed text, either exactly or against a regular
 * expression. Some tests also read admin-data.yml back through data(), or edit config.yml through
 * configure, which then types adminreload, so both saved state and output are checked. type clears
 * the captured output first, so each assertion sees only the lines of its own call.
 */
package me.cyralor.chatclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the plug-in, typed on the stand-in server's console.
 */
final class JobsTest {
    /**
     * Matches only the shape of the clock before a clocked line, such as "[14:05] ", because the
     * real time changes from run to run.
     */
    private static final String CLOCK = "\\[\\d\\d:\\d\\d\\] ";

    /**
     * JUnit gives every test method its own empty folder, so config and data files written by one
     * test never reach another.
     */
    @TempDir
    Path folder;

    @Test
    void enablesWithItsFilesAndCommandsAndSavesOnStop() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        assertEquals("[INFO] [BriskAdminClock] BriskAdminClock enabled with timezone Europe/Zagreb.\n", run.startup);
        assertTrue(run.file("config.yml").isFile());
        assertEquals(1, run.data().getInt("next-id", 0));
        // With the file deleted, a next-id of 1 read after stop can only come from the save done
        // on stop, not from the file written at startup.
        run.file("admin-data.yml").delete();
        assertFalse(run.server.handle("stop"));
        assertEquals(1, run.data().getInt("next-id", 0));
    }

    @Test
    void clocksChatOnTheConsoleAndOptionallyForPlayers() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        // Steve's own copy is drawn by the normal renderer, while the console prints only the
        // clocked line.
        String chat = run.type("join Steve 203.0.113.5", "chat Steve hello");
        assertTrue(chat.contains("[Steve] <Steve> hello\n"), chat);
        // (?s) lets .* run across the join line and the player's copy, so only the final console
        // line must carry the clock.
        assertTrue(chat.matches("(?s).*\n" + CLOCK + "Steve: hello\n"), chat);
        run.configure("show-clock-in-minecraft-chat: false", "show-clock-in-minecraft-chat: true");
        // Once the setting is on, the player's copy is clocked as well: one line prefixed
        // "[Steve]", then the console's line, both in the same format.
        assertTrue(run.type("chat Steve hi").matches("\\[Steve\\] " + CLOCK + "Steve: hi\n" + CLOCK + "Steve: hi\n"));
    }

    @Test
    void clocksTheConsolesSayInsteadOfTheNormalOne() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Steve 203.0.113.5");
        // Console say yields exactly two lines: "[Server] hello" for the player and a clocked
        // "Server: hello" on the console.
        assertTrue(run.type("say hello").matches("\\[Steve\\] \\[Server\\] hello\n" + CLOCK + "Server: hello\n"));
    }

    @Test
    void bansKickAndKeepAPlayerOutUntilUnbanned() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Steve 203.0.113.5");
        String ban = run.type("adminban Steve 1d griefing");
        assertTrue(ban.startsWith("Steve was kicked: You are banned until "), ban);
        // The rejoin uses lowercase and a different address, yet it is refused, so name bans
        // ignore case and do not depend on the address.
        assertEquals("steve can't join: banned: griefing\n", run.type("join steve 203.0.113.6"));
        run.type("adminunban Steve");
        assertEquals("Steve joined the game\n", run.type("join Steve 203.0.113.5"));
    }

    @Test
    void ipBansKickEveryoneOnTheAddressAndRefuseItsJoins() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Alex 203.0.113.9", "join Alt 203.0.113.9", "join Steve 203.0.113.5");
        String ban = run.type("adminbanip Alex ban evasion");
        assertTrue(ban.contains("Alex was kicked: You are banned from this server. Reason: ban evasion\n"), ban);
        assertTrue(ban.contains("Alt was kicked: "), ban);
        assertFalse(ban.contains("Steve was kicked"), ban);
        assertEquals("Bob can't join: banned: ban evasion\n", run.type("join Bob 203.0.113.9"));
        // The unban is given the address itself, not a name.
        run.type("adminunban 203.0.113.9");
        assertEquals("Bob joined the game\n", run.type("join Bob 203.0.113.9"));
    }

    @Test
    void kicksOnlyAnExactOnlineName() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Bob 203.0.113.7");
        // "Bo" is only a prefix of Bob, so nothing is kicked. The player's kick line is printed
        // before the admin's confirmation.
        assertEquals("[Admin] Player is not online.\n", run.type("adminkick Bo afk"));
        assertEquals("Bob was kicked: You were kicked. Reason: afk\n[Admin] Kicked Bob. Reason: afk\n",
                run.type("adminkick Bob afk"));
    }

    @Test
    void mutesBlockChatAndPrivateCommandsUntilUnmuted() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Steve 203.0.113.5", "join Alex 203.0.113.9", "adminmute Alex caps");
        // A mute given without a duration reports "until permanent".
        assertEquals("[Alex] You are muted until permanent. Reason: caps\n", run.type("chat Alex hi"));
        // /msg counts as a private command and is refused while muted, without being passed on.
        assertEquals("[Alex] You cannot use /msg while muted.\n", run.type("chat Alex /msg Steve hi"));
        run.type("adminunmute Alex");
        assertTrue(run.type("chat Alex hi").contains("[Steve] <Alex> hi"));
    }

    @Test
    void warnsAnOnlinePlayerWithIdsFromTheDataFile() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Steve 203.0.113.5");
        assertEquals("[Steve] You have been warned: spamming (until permanent)\n[Admin] Warning #1 added for Steve.\n",
                run.type("adminwarn Steve spamming"));
        // The warning took #1 from next-id and saved 2 back to the file.
        assertEquals(2, run.data().getInt("next-id", 0));
        assertEquals("[Admin] Removed warning #1.\n", run.type("adminunwarn 1"));
        // Unwarning keeps the record but sets active to false, so reading with a default of true
        // gives false.
        assertFalse(run.data().getBoolean("warnings.1.active", true));
    }

    @Test
    void listsTheFirstTenNotesWithTheFullCount() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        for (int index = 1; index <= 12; index++) {
            run.type("adminnote Steve note " + index);
        }
        run.type("adminunnote 1");
        String notes = run.type("adminnotes Steve");
        // Notes #1 to #12 exist and #1 is removed, so 11 are active. The list shows a count header
        // and then the ten newest, #12 down to #3, which makes 11 lines; #2 stays active but is
        // not shown.
        assertTrue(notes.startsWith("[Admin] Active notes for Steve: 11\n#12 note 12 - Console\n"), notes);
        assertEquals(11, notes.lines().count());
        assertTrue(notes.endsWith("#3 note 3 - Console\n"), notes);
    }

    @Test
    void checksMuteWarningsNotesBanAndPresence() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Steve 203.0.113.5", "adminmute Steve 1h caps", "adminwarn Steve spam", "adminnote Steve hm",
                "adminban Steve");
        // The lowercase name still finds Steve's records. Online is no because the ban kicked him,
        // and the mute date follows dd.MM.yyyy HH:mm.
        String check = run.type("admincheck steve");
        assertTrue(check.matches("\\[Admin\\] Check for steve\nMuted: yes, until \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\n"
                + "Active warnings: 1\nActive notes: 1\nBanned: yes\nOnline: no\n"), check);
    }

    @Test
    void showsEveryActionNewestFirstWithInactiveOnes() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        // One id sequence serves all players and actions: #1 WARN Steve, #2 WARN Alex, #3 MUTE, #4
        // UNMUTE, #5 UNWARN.
        run.type("adminwarn Steve spam", "adminwarn Alex spam", "adminmute Steve", "adminunmute Steve", "adminunwarn 1");
        String history = run.type("adminhistory Steve");
        // Steve's history counts 4 and lists them newest first, skipping Alex's #2. The UNWARN is
        // filed under Steve, although it was typed with only an id.
        assertTrue(history.matches("\\[Admin\\] History for Steve: 4\n#5 UNWARN Removed warning #1 by Console at .*\n"
                + "#4 UNMUTE.*\n#3 MUTE No reason provided\\. by .*\n#1 WARN spam by .*\n"), history);
    }

    @Test
    void listsTenOfEachBanList() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        // Eleven name bans are added, one more than a list shows.
        for (int index = 1; index <= 11; index++) {
            run.type("adminban Player" + index + " reason" + index);
        }
        run.type("adminbanip 198.51.100.1 proxy");
        String list = run.type("adminbanlist");
        assertTrue(list.startsWith("[Admin] Player bans:\n- Player1 reason: reason1\n"), list);
        assertTrue(list.endsWith("- Player10 reason: reason10\n[Admin] IP bans:\n- 198.51.100.1 reason: proxy\n"), list);
        // Each list stops at ten and keeps insertion order, so Player11 is left out: 1 header, 10
        // names, 1 header and 1 address make 13 lines.
        assertEquals(13, list.lines().count());
    }

    @Test
    void reloadRereadsTheConfigAndTheData() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        // next-id is changed on disk only, so #50 below can come only from rereading the data
        // file.
        Files.writeString(run.file("admin-data.yml").toPath(), "next-id: 50\n");
        // The colour codes of the old prefix are stripped on the console, which is why earlier
        // output shows "[Admin] ". The reply already uses the new prefix.
        assertEquals("<Admin> Config and admin data reloaded.\n", run.configure("&8[&cAdmin&8] ", "<Admin> "));
        assertEquals("<Admin> Warning #50 added for Steve.\n", run.type("adminwarn Steve spam"));
    }

    @Test
    void completesNamesAndPresets() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Steve 203.0.113.5", "join Alex 203.0.113.9");
        // "st" matches Steve without regard to case and leaves out Alex.
        assertEquals("Steve\n", run.type("tab adminban st"));
        // Duration presets starting with "3" are offered in the duration slot, printed joined by
        // ", ".
        assertEquals("30m, 30d\n", run.type("tab admintempmute Steve 3"));
        assertEquals("cheating\n", run.type("tab adminmute Steve c"));
        // Reason presets follow after a duration too, in the fourth argument for adminban.
        assertEquals("griefing\n", run.type("tab adminban Steve 1h gr"));
    }

    @Test
    void refusesPlayersWithoutThePermission() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        run.type("join Bob 203.0.113.7", "join Steve 203.0.113.5");
        assertEquals("[Bob] You do not have permission to use this command.\n", run.type("chat Bob /adminban Steve"));
        // Without the permission, Bob gets no completions at all, not even names.
        assertEquals(List.of(), run.server.tabComplete(Bukkit.getPlayerExact("Bob"), "adminban St"));
        // Making Bob an operator grants the permission here, so both completion and the ban then
        // work.
        run.type("op Bob");
        assertEquals(List.of("Steve"), run.server.tabComplete(Bukkit.getPlayerExact("Bob"), "adminban St"));
        assertTrue(run.type("chat Bob /adminban Steve").startsWith("Steve was kicked"));
    }

    @Test
    void keepsTheAdminDataAcrossARestart() throws Exception {
        ConsoleRun run = new ConsoleRun(folder);
        // stop saves everything, and the second ConsoleRun on the same folder loads it back.
        run.type("adminmute Alex 1d caps", "adminwarn Alex spam", "adminnote Alex watch", "stop");
        ConsoleRun restarted = new ConsoleRun(folder);
        String check = restarted.type("admincheck Alex");
        assertTrue(check.contains("Muted: yes") && check.contains("Active warnings: 1") && check.contains("Active notes: 1"), check);
        assertTrue(restarted.type("adminhistory Alex").startsWith("[Admin] History for Alex: 3\n#3 NOTE"));
        // #4 follows the three saved ids, so next-id survived the restart.
        assertEquals("[Admin] Note #4 added for Alex.\n", restarted.type("adminnote Alex again"));
    }
}
