// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Listener listener, Method method, Class<?> type, EventHandler annotation) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Unlike Bukkit, inherited handler methods are not registered here, and the plugin
        // argument is ignored.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, method.getParameterTypes()[0], annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    // Calls the handlers from LOWEST to HIGHEST, skipping ignoreCancelled ones once it is cancelled.
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event)
                    || handler.annotation().ignoreCancelled() && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException exception) {
                // Bukkit logs a failing handler and goes on to the next; here the first failure
                // ends the event.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception);
            }
        }
    }
}
