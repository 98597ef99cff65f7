package vptw;

import java.util.Arrays;

import viewpoint.core.Frame;

/**
 * Adjusts the camera distance reported for lamps so that lamps in view are pulled closer, with a short memory
 * and a limited close-in rate. State lives in an open-addressing table of primitives keyed by lamp position.
 */
public final class TLLampReach {
    static final float REACH = 160f;
    static final float ROOM_REACH = 40f;
    static final float VP_RADIUS = 24f;
    static final float HALF_VIEW = (float) Math.toRadians(70.0);
    static final float LIGHT_REACH = 12f;
    static final float SOFT_IN = 0.30f;
    static final float SOFT_OUT = 0.15f;
    static final float HOLD = 4f;
    static final float FADE = 2.5f;
    static final float CLOSE_IN = 4f;
    static final float STICKY = 0.97f;
    static final float FAR_FLAG = 22f;
    static volatile int seenFar, keptFar;

    static final int SLOTS = 16384;
    static final int PROBE = 48;
    private static final long[] keys = new long[SLOTS];
    private static final float[] peak = new float[SLOTS];
    private static final long[] peakAt = new long[SLOTS];
    private static final long[] drawnIn = new long[SLOTS];
    private static final float[] shown = new float[SLOTS];
    private static final float[] lastE = new float[SLOTS];
    private static final float[] lastD = new float[SLOTS];
    private static final long[] lastIn = new long[SLOTS];
    static volatile int used;

    static long key(int x, int y, int tag) {
        // Packs x and y (low 24 bits each), then tag (low 8 bits), and always sets bit 0, so a key
        // is never 0. A 0 in keys marks a free slot.
        return ((long) (x & 0xFFFFFF) << 40) | ((long) (y & 0xFFFFFF) << 16) | ((long) (tag & 0xFF) << 8) | 1;
    }
    /** Normalizes a light key: only the lowest byte is replaced, so position and level stay in the key. */
    static long keyOfLight(long light) { return (light & ~0xFFL) | 1; }

    static int slot(long key, boolean create, long now) {
        // The shift by 50 leaves 14 bits, which matches 16384 slots. SLOTS must stay a power of
        // two for the mask and the wrap in the probe loop.
        int i = (int) (((key ^ (key >>> 29) ^ (key >>> 47)) * 0x9E3779B97F4A7C15L) >>> 50) & (SLOTS - 1);
        int evict = -1; long oldest = Long.MAX_VALUE;
        for (int p = 0; p < PROBE; p++, i = (i + 1) & (SLOTS - 1)) {
            if (keys[i] == key) return i;
            if (keys[i] == 0) {
                if (!create) return -1;
                // Long.MIN_VALUE never equals a frame number, so a new slot counts as neither
                // drawn nor updated.
                keys[i] = key; peak[i] = 0; peakAt[i] = now; drawnIn[i] = Long.MIN_VALUE;
                shown[i] = 0; lastIn[i] = Long.MIN_VALUE; used++; return i;
            }
            // Remembers the probed slot whose peak is oldest, to evict it when all PROBE slots
            // hold other keys.
            if (peakAt[i] < oldest) { oldest = peakAt[i]; evict = i; }
        }
        // Eviction reuses a slot, so used is not incremented. lastIn is reset, so closeIn ignores
        // the evicted lamp's lastE and lastD.
        if (create && evict >= 0) { keys[evict] = key; peak[evict] = 0; peakAt[evict] = now;
            drawnIn[evict] = Long.MIN_VALUE; shown[evict] = 0; lastIn[evict] = Long.MIN_VALUE; return evict; }
        return -1;
    }

    static float remembered(int slot, long now) {
        if (slot < 0) return 0f;
        // now is in nanoseconds. The peak holds for 4 s, then fades linearly over 2.5 s; at 5.25 s
        // a peak of 0.8 gives 0.4.
        float since = (now - peakAt[slot]) * 1e-9f;
        if (since <= HOLD) return peak[slot];
        return peak[slot] * Math.max(0f, 1f - (since - HOLD) / FADE);
    }

    /** Records the frame in which a light was drawn. */
    static void markDrawn(long light, long frame, long now) {
        int s = slot(keyOfLight(light), true, now); if (s >= 0) drawnIn[s] = frame;
    }
    static boolean drawnIn(long light, long frame, long now) {
        int s = slot(keyOfLight(light), false, now); return s >= 0 && drawnIn[s] == frame;
    }

    static float shownIn(long light, long frame, long now) {
        int s = slot(keyOfLight(light), false, now); return s >= 0 && drawnIn[s] == frame ? shown[s] : 0f;
    }
    static void setShown(long light, float v, long now) {
        int s = slot(keyOfLight(light), true, now); if (s >= 0) shown[s] = v;
    }

    /**
     * Only keys are cleared; the other arrays are reset when a slot is created.
     */
    static void clear() { Arrays.fill(keys, 0L); used = 0; }

    /**
     * Replacement for a light's distance to the camera. Returns {@code trueDist} unchanged when lighting is
     * disabled or no {@link Frame} is given.
     */
    public static float distance(float x, float y, int z, Object core, float trueDist) {
        if (!TLSettings.enabled || !(core instanceof Frame c)) return trueDist;
        float weight = TLSettings.lampsFollowView ? viewWeight(x - c.camX, y - c.camY, c.viewYaw) : 1f;

        // Only actual light positions (tile centers) are tracked.
        if (!lampAt(x, y)) return effective(trueDist, weight, ROOM_REACH);

        long now = TLLampOrder.now();
        int slot = slot(key((int) Math.floor(x), (int) Math.floor(y), z), true, now);
        float strength = weight;
        long f = TLLampOrder.snapshot();
        float e;
        if (slot >= 0) {
            float mem = remembered(slot, now);
            // Use whichever is stronger: the current view weight or the remembered one.
            if (weight >= mem) { peak[slot] = weight; peakAt[slot] = now; } else strength = mem;
            e = effective(trueDist, strength, REACH);
            // closeIn must run before lastE, lastD and lastIn are overwritten, because it reads
            // the previous call's values.
            e = closeIn(slot, e, trueDist, strength, f); lastE[slot] = e; lastD[slot] = trueDist; lastIn[slot] = f;
            // Pull in slightly when the light was drawn in the previous frame.
            if (drawnIn[slot] == f - 1) e *= STICKY;
        } else {
            e = effective(trueDist, strength, REACH);
        }
        if (trueDist > VP_RADIUS * 0.75f && strength > 0.5f) seenFar++;
        if (trueDist > VP_RADIUS && e < VP_RADIUS) keptFar++;
        return e;
    }

    /** Read-only variant of {@link #distance}: creates no slot and updates no memory. */
    static float peek(float x, float y, int z, Frame c, float trueDist) {
        float weight = TLSettings.lampsFollowView ? viewWeight(x - c.camX, y - c.camY, c.viewYaw) : 1f;
        if (!lampAt(x, y)) return effective(trueDist, weight, ROOM_REACH);
        long now = TLLampOrder.now();
        int slot = slot(key((int) Math.floor(x), (int) Math.floor(y), z), false, now);
        float strength = Math.max(weight, remembered(slot, now));
        float e = effective(trueDist, strength, REACH);
        // Without a slot there is no close-in state, so the result is not below min(trueDist,
        // 24.5), as in closeIn's fresh-start cap.
        if (slot < 0) return Math.max(e, Math.min(trueDist, VP_RADIUS + 0.5f));
        e = closeIn(slot, e, trueDist, strength, TLLampOrder.snapshot());
        if (drawnIn[slot] == TLLampOrder.snapshot() - 1) e *= STICKY;
        return e;
    }

    /**
     * Limits how fast the distance may close in. When the slot was updated in this or the previous frame, the
     * last result caps the new one; otherwise the cap starts from the true distance.
     */
    static float closeIn(int slot, float e, float trueDist, float strength, long f) {
        float cap, debt;
        if (lastIn[slot] == f - 1 || lastIn[slot] == f) { cap = Math.min(lastE[slot], VP_RADIUS + 0.5f);
            // debt is how far the previous true distance's mapped value lies above e, so a lamp
            // that really moved closer is not held back.
            debt = Math.max(0f, effective(lastD[slot], strength, REACH) - e); }
        else { cap = Math.max(e, Math.min(trueDist, VP_RADIUS + 0.5f)); debt = 0f; }
        // Never below e, and each call closes at most CLOSE_IN per second. With cap 24.5, debt 0
        // and dt 0.016, the floor is 24.436.
        return Math.max(e, cap - debt - CLOSE_IN * TLLampOrder.dt());
    }

    /** A lamp sits at its tile's center. */
    static boolean lampAt(float x, float y) {
        return Math.abs(x - (float) Math.floor(x) - 0.5f) < 1e-4f && Math.abs(y - (float) Math.floor(y) - 0.5f) < 1e-4f;
    }

    /** Keeps distances up to 8 as they are and maps 8..reach onto 8..24. */
    static float squeezed(float d, float reach) {
        // With reach 160, d = 84 gives 8 + 76 * 16 / 152 = 16. Past reach the value keeps growing
        // above 24. With ROOM_REACH, d = 40 already reaches 24.
        return d <= 8f ? d : 8f + (d - 8f) * 16f / (reach - 8f);
    }

    static float effective(float d, float weight, float reach) {
        // The negated comparison also catches NaN; negative, NaN and infinite distances pass
        // through unchanged.
        if (!(d >= 0f) || !Float.isFinite(d)) return d;
        float w = Math.max(0f, Math.min(1f, weight));
        // Blends toward the squeezed value: weight 0.5, d 84 and reach 160 give 84 + (16 - 84) *
        // 0.5 = 50.
        return d + (squeezed(d, reach) - d) * w;
    }

    /**
     * Weight 1 inside the view cone, fading to 0 outside it with a soft edge.
     */
    static float viewWeight(float dx, float dy, float yaw) {
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // At the camera, or with no usable yaw, the direction is undefined, so full weight.
        if (d < 1e-3f || !Float.isFinite(yaw)) return 1f;
        // Clamped because rounding can push the ratio just outside acos's domain.
        double cos = Math.max(-1.0, Math.min(1.0, (dx * Math.cos(yaw) + dy * Math.sin(yaw)) / d));
        // Widen the cone by the angle the light's reach covers at this distance.
        float edge = HALF_VIEW + (float) Math.asin(Math.min(1.0, LIGHT_REACH / d));
        // Full weight up to SOFT_IN radians inside the edge; the weight reaches 0 at SOFT_OUT past
        // it. For d = 24 the widening is asin(0.5), about 30 degrees.
        if (cos >= Math.cos(Math.max(0f, edge - SOFT_IN))) return 1f;
        return 1f - smooth(edge - SOFT_IN, edge + SOFT_OUT, (float) Math.acos(cos));
    }

    static float smooth(float a, float b, float v) {
        // Smoothstep. b > a holds because SOFT_IN + SOFT_OUT > 0.
        float t = Math.max(0f, Math.min(1f, (v - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    private TLLampReach() {}
}
