// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

// A connected player: what it is sent prints on the console as "[Steve] text".
public final class Player implements CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private final ConsoleCommandSender console;
    private final Collection<Player> online;
    private boolean op;

    public Player(String name, InetSocketAddress address, ConsoleCommandSender console, Collection<Player> online) {
        this.name = name;
        this.address = address;
        this.console = console;
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        console.sendMessage("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op here; Bukkit checks each permission's own grants and
        // defaults.
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    // The player leaves the server.
    public void kick(Component message) {
        online.remove(this);
        console.sendMessage(name + " was kicked: " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
