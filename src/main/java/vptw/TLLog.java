package vptw;

import java.util.HashSet;

/** Console logging with a fixed tag and one-shot warnings. */
public final class TLLog {
    public static volatile boolean debug = false;
    /**
     * Shared by all threads, so every access is synchronized on it.
     */
    private static final HashSet<String> once = new HashSet<>();

    public static void info(String msg) { System.out.println("[TrueLighting] " + msg); }
    public static void debug(String msg) { if (debug) System.out.println("[TrueLighting][dbg] " + msg); }
    public static void warn(String msg) { System.out.println("[TrueLighting][warn] " + msg); }
    /** Warn once per key. */
    public static void warnOnce(String key, String msg) {
        synchronized (once) { if (!once.add(key)) return; }
        warn(msg);
    }
    /** Log a throwable once per context and throwable. */
    public static void error(String context, Throwable e) {
        // The key contains the throwable's toString, so the same type with another message is
        // logged again.
        synchronized (once) { if (!once.add("E:" + context + ":" + e)) return; }
        System.out.println("[TrueLighting][error] " + context + ": " + e);
        if (debug) e.printStackTrace(System.out);
    }

    private TLLog() {}
}
