// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.impl.packetevents.factory.spigot;

import dev.cydavo.ac.libs.pe.api.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    /** The stand-in API needs nothing from the plugin. */
    public static PacketEventsAPI build(Plugin plugin) {
        return new PacketEventsAPI();
    }
}
