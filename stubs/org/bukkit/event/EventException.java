// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
