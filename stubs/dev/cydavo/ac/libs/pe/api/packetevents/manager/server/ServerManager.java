// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.manager.server;

public final class ServerManager {
    /** The stand-in server runs Minecraft 1.21.4. */
    public ServerVersion getVersion() {
        return ServerVersion.V_1_21_4;
    }
}
