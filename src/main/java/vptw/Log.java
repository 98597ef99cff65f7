package vptw;

import java.util.HashSet;

/** Console logging with a [TrueWeathers] prefix. */
public final class Log {
    public static volatile boolean debug = false;

    public static void info(String s) { System.out.println("[TrueWeathers] " + s); }

    public static void debug(String s) { if (debug) System.out.println("[TrueWeathers][dbg] " + s); }

    public static void warn(String s) { System.out.println("[TrueWeathers][warn] " + s); }

    /** Keys already printed by warnOnce and error. */
    private static final HashSet<String> ONCE = new HashSet<>();

    /** Prints the warning once per key. */
    public static void warnOnce(String key, String s) {
        // The set is guarded by its own lock. Printing happens outside the lock.
        synchronized (ONCE) { if (!ONCE.add(key)) return; }
        warn(s);
    }

    /**
     * One line per (location, exception) pair; the stack trace follows when debug mode is on.
     */
    public static void error(String where, Throwable t) {
        // The key includes the exception's toString, so the same place with a different message
        // prints again.
        synchronized (ONCE) { if (!ONCE.add("E:" + where + ":" + t)) return; }
        System.out.println("[TrueWeathers][error] " + where + ": " + t);
        if (debug) t.printStackTrace(System.out);
    }

    private Log() {}
}
