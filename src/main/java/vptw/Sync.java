package vptw;

import java.util.concurrent.ConcurrentHashMap;

import zombie.GameTime;
import zombie.network.GameClient;

/** Time alignment and received atmosphere values. */
public final class Sync {

    // Server time when connected as a client and the shift is known, local
    // monotonic time otherwise.
    static double seconds() {
        try {
            if (GameClient.client && GameTime.getServerTimeShiftIsSet())
                return GameTime.getServerTime() * 1e-9;
        } catch (Throwable ignored) { } // fall back to the local clock
        return System.nanoTime() * 1e-9;
    }

    // ---- Local clock ---------------------------------------------------------
    private static final long T0 = System.nanoTime();

    static float local() {
        // The 4 h wrap keeps the float small enough for fine steps: near 14400 s a float still
        // resolves about 1 ms, while raw uptime would lose that precision.
        return ((System.nanoTime() - T0) % 14_400_000_000_000L) * 1e-9f; // wraps every 4 h
    }

    /** Seconds wrapped into 0..3600. */
    static float clock() {
        // Java's % keeps the sign of the dividend, so a negative time gives a negative remainder
        // that the next line shifts up, e.g. -10 becomes 3590.
        double t = seconds() % 3600.0;
        return (float) (t < 0.0 ? t + 3600.0 : t);
    }

    // ---- Atmosphere ---------------------------------------------------------

    static volatile float wetness = -1f;   // negative = not received yet
    static volatile float cover = -1f;
    static volatile float sinceRain = -1f;
    static volatile float water = -1f;     // negative = not set
    static volatile double hoursAt;
    static volatile long receivedAt;
    static volatile float easing;          // set to 3 on each received value set
    public static volatile int received;

    /**
     * Water is not touched here; it changes only through setWater and reset.
     */
    static void set(float wetness, float cover, float sinceRain, double hoursAt) {
        Sync.wetness = wetness;
        Sync.cover = cover;
        Sync.sinceRain = sinceRain;
        Sync.hoursAt = hoursAt;
        receivedAt = System.nanoTime();
        easing = 3f;
        received++;
    }

    // ---- Per-area atmosphere -------------------------------------------------
    //
    // Values are stored per grid cell of size areaSize.

    private static final ConcurrentHashMap<Long, float[]> areas = new ConcurrentHashMap<>();
    static volatile float areaSize = 1500f;

    /** Stores {wetness, cover, sinceRain} for the cell containing (cx,cy). */
    static void setArea(float cx, float cy, float areaSize,
                        float wetness, float cover, float sinceRain) {
        // The negated test also rejects NaN, not only zero and negatives, since a NaN or zero size
        // would make the floor division below meaningless.
        if (!(areaSize > 0f)) return;
        // The cell size is shared by all cells, so changing it changes which stored cell a later
        // areaAt lookup reaches.
        Sync.areaSize = areaSize;
        int gx = (int) Math.floor(cx / areaSize);
        int gy = (int) Math.floor(cy / areaSize);
        areas.put(key(gx, gy), new float[]{ wetness, cover, sinceRain });
    }

    /** The cell covering (worldX,worldY), or null when unknown. */
    static float[] areaAt(float worldX, float worldY) {
        if (areas.isEmpty()) return null;
        float s = areaSize;
        return areas.get(key((int) Math.floor(worldX / s), (int) Math.floor(worldY / s)));
    }

    /**
     * gx fills the high 32 bits and gy the low 32; masking gy stops a negative gy from
     * sign-extending over gx, e.g. (1, -1) packs to 0x00000001FFFFFFFF.
     */
    private static long key(int gx, int gy) { return ((long) gx << 32) ^ (gy & 0xffffffffL); }

    static void setWater(float water) { Sync.water = water; }

    /** Forgets all stored areas and received values. */
    static void reset() {
        areas.clear();
        // areaSize and hoursAt keep their last values.
        water = -1f; sinceRain = -1f; cover = -1f; wetness = -1f;
        receivedAt = 0; easing = 0; received = 0;
    }

    private Sync() {}
}
