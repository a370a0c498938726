package me.cyralor.chatclock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Starts the stand-in server in a folder, loads the plug-in from its own plugin.yml as the server
 * does, and types console lines.
 */
final class ConsoleRun {
    private final Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final StandInServer server;
    final String startup;

    ConsoleRun(Path folder) throws Exception {
        this.folder = folder;
        // Autoflush is on and both sides use UTF-8, so every printed line is in the buffer and
        // decodes intact before it is read.
        this.server = new StandInServer(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.loadPlugin(ConsoleRun.class.getClassLoader());
        // Keeps what loading printed, because each later call to type empties the buffer first.
        this.startup = out.toString(StandardCharsets.UTF_8);
    }

    // Types the lines and returns what they printed.
    String type(String... lines) {
        // Drops earlier output, including the startup lines, so the result holds only what these
        // lines printed.
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    File file(String name) {
        return folder.resolve("plugins/BriskAdminClock/" + name).toFile();
    }

    FileConfiguration data() {
        return YamlConfiguration.loadConfiguration(file("admin-data.yml"));
    }

    // Replaces text in the server's config.yml, then has the plug-in reload it.
    String configure(String text, String replacement) throws IOException {
        Path config = file("config.yml").toPath();
        // Every match is replaced; text that is not found leaves the file as it was, and the
        // reload still runs.
        Files.writeString(config, Files.readString(config).replace(text, replacement));
        return type("adminreload");
    }
}
