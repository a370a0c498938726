// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    // The server's normal chat line, "<Steve> hello".
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) ->
                Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);
    }
}
