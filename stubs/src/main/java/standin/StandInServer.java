// Stand-in for the Paper server: not the real server, only enough of one to load and run BriskAdminClock
// from a console, one line at a time.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final File folder;
    private final ConsoleCommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BanList<PlayerProfile> profileBans = new BanList<>();
    private final BanList<InetAddress> ipBans = new BanList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.console = new ConsoleCommandSender(out);
        Bukkit.setServer(this);
    }

    // Started in a server folder: loads each jar of plugins/, then reads console lines until stop.
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!server.handle(line)) {
                    return;
                }
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        server.handle("stop");
    }

    // Creates the main class named by the loader's plugin.yml, gives it its commands and data folder, enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, properties) ->
                commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command,
                        properties == null ? "" : String.valueOf(properties.getOrDefault("usage", "")))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, commands);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    // Runs one console line; false once the server has stopped.
    public boolean handle(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(rest.trim().split("\\s+"));
            case "op" -> withPlayer(rest.trim(), player -> player.setOp(true));
            case "chat" -> {
                String[] parts = rest.trim().split("\\s+", 2);
                withPlayer(parts[0], player -> chat(player, parts.length > 1 ? parts[1] : ""));
            }
            case "tab" -> {
                List<String> completions = tabComplete(console, rest);
                console.sendMessage(completions.isEmpty() ? "(no completions)" : String.join(", ", completions));
            }
            case "stop" -> {
                // Plug-ins are disabled in load order here, whereas Bukkit disables the last
                // loaded first.
                plugins.forEach(JavaPlugin::onDisable);
                console.sendMessage("Server stopped.");
                return false;
            }
            default -> {
                ServerCommandEvent event = new ServerCommandEvent(console, line.trim());
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    dispatch(console, event.getCommand());
                }
            }
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        // Completing the command label itself gives no suggestions here, where Paper would offer
        // matching command names.
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String[] nameAndAddress) {
        if (nameAndAddress.length < 2) {
            console.sendMessage("Usage: join <name> <ip>");
            return;
        }
        String name = nameAndAddress[0];
        InetAddress address;
        try {
            address = InetAddress.getByName(nameAndAddress[1]);
        } catch (UnknownHostException exception) {
            console.sendMessage("Not an address: " + nameAndAddress[1]);
            return;
        }
        BanEntry<?> ban = profileBans.getBanEntry(new PlayerProfile(name));
        ban = ban == null ? ipBans.getBanEntry(address) : ban;
        if (ban != null) {
            console.sendMessage(name + " can't join: banned: " + ban.getReason());
            return;
        }
        // Every player gets port 25565 whatever the connection, and a second join under the same
        // name in any letter case replaces the old entry without a kick, where Paper would kick
        // the earlier session.
        players.put(name.toLowerCase(Locale.ROOT), new Player(name, new InetSocketAddress(address, 25565), console, players.values()));
        console.sendMessage(name + " joined the game");
    }

    private void withPlayer(String name, Consumer<Player> action) {
        Player player = getPlayerExact(name);
        if (player == null) {
            console.sendMessage("No player " + name + " is online.");
        } else {
            action.accept(player);
        }
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, text);
            }
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(players.values());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(text));
        // Paper fires this chat event off the main thread; here it runs synchronously on the
        // console thread before the message is shown.
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
            }
        }
    }

    // Runs a command line without its slash: the built-in say, or a plug-in's command.
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words[0].equalsIgnoreCase("say")) {
            String text = "[" + (sender == console ? "Server" : sender.getName()) + "] " + String.join(" ", args);
            players.values().forEach(player -> player.sendMessage(text));
            console.sendMessage(text);
            return;
        }
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, words[0], args);
        }
    }

    /**
     * Plain labels only: a namespaced plugin:command label finds nothing here, though Paper
     * accepts it.
     */
    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // A copy, so a player may be kicked while the caller walks it.
    @Override
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // A fresh object on each call, with no lookup of an online or already known player as
        // Paper does.
        return new OfflinePlayer(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        return (T) (type == BanList.Type.IP ? ipBans : profileBans);
    }
}
