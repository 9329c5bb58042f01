// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
