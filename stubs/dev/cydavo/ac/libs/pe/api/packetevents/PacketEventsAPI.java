// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents;

import dev.cydavo.ac.libs.pe.api.packetevents.event.EventManager;
import dev.cydavo.ac.libs.pe.api.packetevents.manager.player.PlayerManager;
import dev.cydavo.ac.libs.pe.api.packetevents.manager.server.ServerManager;
import dev.cydavo.ac.libs.pe.api.packetevents.settings.PacketEventsSettings;

public final class PacketEventsAPI {
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager();
    private final ServerManager serverManager = new ServerManager();
    private volatile boolean loaded;

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public void load() {
        loaded = true;
    }

    /** Loads first if load() was skipped, as the real one does. */
    public void init() {
        if (!loaded) load();
    }

    public void terminate() {
        // nothing to release: the stand-in holds no connections of its own
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }
}
