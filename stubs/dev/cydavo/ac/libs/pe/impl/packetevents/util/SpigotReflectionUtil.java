// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.impl.packetevents.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;

public final class SpigotReflectionUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private SpigotReflectionUtil() {
    }

    /** Unique ids from one static counter starting at 1, whatever the world (null allowed); the stand-in server numbers its players with it too. */
    public static int generateEntityId(World world) {
        return NEXT_ID.getAndIncrement();
    }
}
