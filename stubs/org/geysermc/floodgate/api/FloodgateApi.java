// Stand-in for Floodgate's API, written for the CydavoAC stand-in server: which online players came from Bedrock.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FloodgateApi {
    private static FloodgateApi instance;
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();

    /** Stand-in only: the api of the floodgate plugin that the server enabled, or null without one. */
    public static void install(FloodgateApi api) { instance = api; }
    /** Stand-in only: a player connects, through Geyser and Floodgate (Bedrock) or not (Java). */
    public void connect(UUID player, boolean fromBedrock) { if (fromBedrock) bedrock.add(player); else bedrock.remove(player); }

    public static FloodgateApi getInstance() { return instance; }
    public boolean isFloodgatePlayer(UUID player) { return bedrock.contains(player); }
}
