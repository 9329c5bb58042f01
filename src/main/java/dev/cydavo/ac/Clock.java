/*
 * Milliseconds elapsed since class load, taken from the monotonic nanoTime clock.
 */
package dev.cydavo.ac;

public final class Clock {
    private static final long ORIGIN = System.nanoTime();

    private Clock() {}

    public static long now() {
        return (System.nanoTime() - ORIGIN) / 1_000_000L;
    }
}
