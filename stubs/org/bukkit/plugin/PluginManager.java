// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
// Registers listeners and calls them in priority order, honouring ignoreCancelled, from Bukkit's handler list of the event's class.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Stand-in only: a plugin the server loaded. */
    public void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin plugin = plugins.get(name); return plugin != null && plugin.isEnabled(); }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof org.bukkit.plugin.java.JavaPlugin java) java.setEnabled(false); else plugin.onDisable();
        handlers.removeIf(handler -> handler.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned in this stub, unlike Bukkit, which also registers
        // private handler methods declared on the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // A handler with the wrong parameters is skipped silently in this stub, unlike Bukkit,
            // which logs an invalid EventHandler signature.
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            registerEvent((Class<? extends Event>) method.getParameterTypes()[0], listener, annotation.priority(), (target, event) -> {
                try { method.invoke(target, event); }
                catch (InvocationTargetException exception) { throw new EventException(exception.getCause()); }
                catch (IllegalAccessException exception) { throw new EventException(exception); }
            }, plugin, annotation.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, executor, plugin, ignoreCancelled));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /**
     * Fires on whatever thread calls it in this stub, unlike Bukkit, which throws when an
     * asynchronous event is fired from the main thread or a synchronous one from another thread.
     */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.type.isInstance(event) || handlerList(handler.type) != handlerList(event.getClass())) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try { handler.executor.execute(handler.listener, event); }
            catch (EventException | RuntimeException exception) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                    + " to " + handler.plugin.getName(), exception.getCause() == null ? exception : exception.getCause());
            }
        }
    }

    /** As in Bukkit, each event class keeps its own handler list, but EntityDamageByEntityEvent declares none and uses EntityDamageEvent's. */
    private static Class<?> handlerList(Class<?> type) { return type == EntityDamageByEntityEvent.class ? EntityDamageEvent.class : type; }
}
