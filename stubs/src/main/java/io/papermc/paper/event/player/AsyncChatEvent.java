// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

// Unless cancelled, each viewer is sent what the renderer makes for it.
public final class AsyncChatEvent implements Cancellable {
    private final Player player;
    private final Set<Audience> viewers;
    private final Component message;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        this.player = player;
        this.viewers = viewers;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer newRenderer) {
        renderer = newRenderer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
