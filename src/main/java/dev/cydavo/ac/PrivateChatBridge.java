/*
 * Suppresses chat from players who have a check route and forwards the text to the check service,
 * both through the Bukkit AsyncPlayerChatEvent handlers and, when Paper's AsyncChatEvent class is
 * present, through two listeners registered by reflection. Each path cancels at LOWEST so that
 * later listeners see a cancelled event, then cancels again and captures at HIGHEST in case
 * something uncancelled it in between. Neither path is active until register is called.
 */
package dev.cydavo.ac;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/// Hides chat of players with an active check route and hands the message to the check service.
public final class PrivateChatBridge implements Listener {
    private final AcContext plugin;

    public PrivateChatBridge(AcContext plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    public void register() throws ReflectiveOperationException {
        // The annotated Bukkit handlers are registered first, so they work even when the Paper
        // lookup below returns early.
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
        Class<?> paperEvent;
        try {
            paperEvent = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
        } catch (ClassNotFoundException ignored) {
            return;
        }
        Method message = paperEvent.getMethod("message");
        // The serializer is looked up in the package of message()'s return type and loaded with
        // that type's class loader, so it resolves against the same component library as the
        // event.
        Class<?> componentType = message.getReturnType();
        Class<?> serializerType = Class.forName(
                componentType.getPackageName() + ".serializer.plain.PlainTextComponentSerializer",
                true, componentType.getClassLoader());
        // plainText is static, hence the null receiver.
        Object serializer = serializerType.getMethod("plainText").invoke(null);
        Method serialize = serializerType.getMethod("serialize", componentType);
        Method player = paperEvent.getMethod("getPlayer");
        Class<? extends Event> eventType = (Class<? extends Event>) paperEvent;
        // The final false delivers events even when already cancelled, which the HIGHEST listener
        // needs in order to capture a message that LOWEST cancelled.
        Bukkit.getPluginManager().registerEvent(eventType, this, EventPriority.LOWEST, (listener, event) -> {
            try {
                Player owner = (Player) player.invoke(event);
                if (plugin.checks().route(owner.getUniqueId()) != null) ((Cancellable) event).setCancelled(true);
            } catch (ReflectiveOperationException exception) {
                // Reflection failures are rethrown as EventException, the checked exception an
                // event executor may throw.
                throw new EventException(exception);
            }
        }, plugin.owner(), false);
        Bukkit.getPluginManager().registerEvent(eventType, this, EventPriority.HIGHEST, (listener, event) -> {
            try {
                Player owner = (Player) player.invoke(event);
                ICheckService.Route route = plugin.checks().route(owner.getUniqueId());
                if (route == null) {
                    return;
                }
                ((Cancellable) event).setCancelled(true);
                // The message is serialized only after the route check, so unrouted chat is never
                // converted.
                String text = (String) serialize.invoke(serializer, message.invoke(event));
                plugin.checks().captureChat(owner.getUniqueId(), route, text);
            } catch (ReflectiveOperationException exception) {
                throw new EventException(exception);
            }
        }, plugin.owner(), false);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void early(AsyncPlayerChatEvent event) {
        if (plugin.checks().route(event.getPlayer().getUniqueId()) == null) {
            return;
        }
        event.setCancelled(true);
        // Clearing recipients as well as cancelling leaves no one to deliver to if a later
        // listener uncancels the event.
        clearRecipients(event);
    }

    // Cancels again at HIGHEST and captures the message for routed players.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void late(AsyncPlayerChatEvent event) {
        ICheckService.Route route = plugin.checks().route(event.getPlayer().getUniqueId());
        if (route == null) {
            return;
        }
        event.setCancelled(true);
        clearRecipients(event);
        plugin.checks().captureChat(event.getPlayer().getUniqueId(), route, event.getMessage());
    }

    private static void clearRecipients(AsyncPlayerChatEvent event) {
        try {
            event.getRecipients().clear();
        } catch (UnsupportedOperationException ignored) {
            // The recipient set may be unmodifiable; the event is cancelled anyway.
        }
    }
}
