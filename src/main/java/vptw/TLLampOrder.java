package vptw;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

/**
 * Lamp choice and fade, by hooks sharing one per-snapshot state.
 *
 * <p><b>The choice.</b> When a frame has more than {@link #CANDIDATES} lights, the candidate list is sorted by
 * distance before Viewpoint reads it, so the nearest are the ones kept. Distances come from
 * {@link TLLampReach#peek}.
 *
 * <p><b>The fade.</b> The picture carries at most {@link #DRAWN} lamps. The ranked distances are read before the
 * pick, and after the scene is built the drawn lamps' brightness is smoothed at the cutoff so a lamp crosses in or
 * out as partial light instead of popping. If Viewpoint's layout doesn't match what is expected, the fade switches
 * itself off and Viewpoint's own brightness is kept.
 */
public final class TLLampOrder {

    /** Viewpoint's candidate capacity; lists longer than this are sorted by distance. */
    static final int CANDIDATES = 512;

    /** The most lamps one frame draws. */
    static final int DRAWN = 48;

    /** Width of the fade band in front of the cutoff distance. */
    static final float BAND = 1.5f;

    static final int FADE_FROM = 40;

    private static long snapshotNo;

    /** This snapshot's time (zero before the first snapshot). */
    private static long nowNs;

    /** Whether a snapshot is being built between {@link #begin} and {@link #end}. */
    private static boolean inSnapshot;

    private static Frame current;

    /** The number of registered candidates this snapshot, or -1 when not reported. */
    private static int registered;

    /** The number of lights ordered in the last sort, and the number of sorted frames. */
    public static volatile int ordered;
    public static volatile int sortedFrames;

    /** Frames faded at the cutoff, drawn-set changes per second, and the last candidate count, for display. */
    public static volatile int edgeFaded;
    public static volatile int setChanges;
    public static volatile int lastCandidates;

    /** Viewpoint's lamp arrays, read once by reflection; a failure turns the hooks off. */
    private static boolean tried;
    private static boolean ok;
    private static float[] vpDistance;
    private static Object[] vpOrder;
    private static Object[] vpFound;
    private static boolean[] vpCasts;

    /** Viewpoint's Entry, Lamp and RoomLight members we need. */
    private static MethodHandle entryLamp;
    private static MethodHandle entryRoom;
    private static MethodHandle lampX;
    private static MethodHandle lampY;
    private static MethodHandle lampZ;
    private static MethodHandle lampRadius;

    private static MethodHandle roomX;
    private static MethodHandle roomY;
    private static MethodHandle roomZ;
    private static MethodHandle roomW;
    private static MethodHandle roomH;

    static long now() {
        // Before the first snapshot, nowNs is 0 and the live clock is used instead.
        return nowNs != 0 ? nowNs : System.nanoTime();
    }

    /** The previous snapshot's time, used by {@link #dt}. */
    private static long beforeNs;

    /** Seconds between the last two snapshots, clamped to 0..0.25; 1/60 when either is unknown. */
    static float dt() {
        if (beforeNs == 0 || nowNs == 0) {
            return 1f / 60;
        }
        // Example: a 0.5 s gap is clamped to 0.25, and a clock step backwards gives 0.
        return Math.max(0f, Math.min(0.25f, (nowNs - beforeNs) * 1e-9f));
    }

    static long snapshot() {
        return snapshotNo;
    }

    /** Starts a snapshot for the given frame. */
    public static void begin(Object all) {
        snapshotNo++;
        beforeNs = nowNs;
        nowNs = System.nanoTime();
        inSnapshot = true;
        // A non-Frame argument leaves current null, which turns the ordering hook off for this
        // snapshot.
        current = all instanceof Frame f ? f : null;
        // Reset each snapshot so a stale count never reaches the fade.
        registered = -1;
    }

    /** Advances the snapshot counter and clock to the given time. */
    static void beginAt(long nowNs) {
        // Unlike begin, this leaves inSnapshot and the frame alone, so the ordering hook stays
        // inactive.
        snapshotNo++;
        beforeNs = TLLampOrder.nowNs;
        TLLampOrder.nowNs = nowNs;
    }

    /** The snapshot's registered candidate count. */
    public static void registered(int count) {
        registered = count;
    }

    /** The ordering hook on the candidate list. */
    public static void listed(Object[] args) {
        if (!inSnapshot || args == null || args.length != 1 || !(args[0] instanceof List<?> lamps)) {
            return;
        }
        if (!TLSettings.enabled || current == null) {
            return;
        }
        // At or below capacity every candidate is kept anyway, so order doesn't matter.
        if (lamps.size() <= CANDIDATES) {
            return;
        }

        if (!ready()) {
            return;
        }

        sort(lamps, current);
    }

    /** The per-snapshot end: fades the drawn lamps and records the drawn set. */
    public static void end(Object all) {
        // Cleared before any early return, so calls to listed outside a snapshot do nothing.
        inSnapshot = false;
        current = null;
        if (!(all instanceof Frame frame)) {
            return;
        }

        // Without a scene there are no drawn lamps to fade or record.
        SceneData scene = frame.scene;
        if (scene == null) {
            return;
        }

        // Stays -1 when no count was reported this snapshot, because begin resets it.
        lastCandidates = registered;

        if (TLSettings.enabled && ready() && registered >= 0) {
            fade(scene, registered);
        }

        // Runs even when the fade is off, so the drawn history that the stickiness and rise limit
        // depend on stays current.
        remember(scene);
        announce();
    }

    /** Reflects on Viewpoint once; if anything doesn't match, the hooks stay off. */
    static boolean ready() {
        if (tried) {
            return ok;
        }

        // Set before the attempt, so a failure is logged once and never retried.
        tried = true;
        try {
            Class<?> lightsClass = Class.forName("viewpoint.light.Lights");
            vpDistance = (float[]) field(lightsClass, "distance");
            vpOrder = (Object[]) field(lightsClass, "order");
            vpCasts = (boolean[]) field(lightsClass, "casts");
            vpFound = (Object[]) field(lightsClass, "found");
            Class<?> entryClass = Class.forName("viewpoint.light.SourceRegister$Entry");
            Class<?> lampClass = Class.forName("viewpoint.light.SourceRegister$Lamp");
            Class<?> roomClass = Class.forName("viewpoint.light.SourceRegister$RoomLight");

            // Private lookups, so non-public members can be reached.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(entryClass, MethodHandles.lookup());
            MethodType t1o = MethodType.methodType(Object.class, Object.class);
            MethodType t1i = MethodType.methodType(int.class, Object.class);

            // Each handle is adapted to (Object)Object or (Object)int, so the invokeExact calls
            // below must cast to exactly those types.
            entryLamp = lookup.findGetter(entryClass, "lamp", lampClass).asType(t1o);
            entryRoom = lookup.findGetter(entryClass, "room", roomClass).asType(t1o);

            MethodHandles.Lookup l1 = MethodHandles.privateLookupIn(lampClass, MethodHandles.lookup());
            lampX = l1.findVirtual(lampClass, "x", MethodType.methodType(int.class)).asType(t1i);
            lampY = l1.findVirtual(lampClass, "y", MethodType.methodType(int.class)).asType(t1i);
            lampZ = l1.findVirtual(lampClass, "z", MethodType.methodType(int.class)).asType(t1i);
            lampRadius = l1.findVirtual(lampClass, "radius", MethodType.methodType(int.class)).asType(t1i);

            MethodHandles.Lookup l2 = MethodHandles.privateLookupIn(roomClass, MethodHandles.lookup());
            roomX = l2.findVirtual(roomClass, "x", MethodType.methodType(int.class)).asType(t1i);
            roomY = l2.findVirtual(roomClass, "y", MethodType.methodType(int.class)).asType(t1i);
            roomZ = l2.findVirtual(roomClass, "z", MethodType.methodType(int.class)).asType(t1i);
            roomW = l2.findVirtual(roomClass, "width", MethodType.methodType(int.class)).asType(t1i);
            roomH = l2.findVirtual(roomClass, "height", MethodType.methodType(int.class)).asType(t1i);

            // Thrown into the catch below, so undersized arrays leave ok false like any other
            // mismatch.
            if (vpDistance.length < CANDIDATES
                    || vpOrder.length < CANDIDATES
                    || vpFound.length < CANDIDATES
                    || vpCasts.length < DRAWN) {
                throw new IllegalStateException("Viewpoint's lamp arrays are smaller than expected");
            }

            ok = true;
        } catch (Throwable t) {
            ok = false;
            TLLog.warn("lamp choice: Viewpoint's lamp list is not readable (" + t + "); lamps are picked and faded as Viewpoint does (lamps down the road still drawn)");
        }

        return ok;
    }

    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sort scratch; grows when a frame has more candidates. */
    private static long[] packed = new long[CANDIDATES * 8];
    private static Object[] held = new Object[CANDIDATES * 8];
    private static boolean toldSorted;

    /** Rise rate of a lamp's shown strength, per second. */
    static final float RISE = 4.0f;

    /**
     * Sorts the candidates by distance in place. Unknown or far candidates go last in their original order. Any
     * failure turns the ordering off.
     */
    private static void sort(List<?> lamps, Frame a) {
        try {
            int n = lamps.size();
            if (packed.length < n) {
                // The scratch grows to twice the current count, so slowly rising counts don't
                // reallocate every frame.
                packed = new long[n * 2];
                held = new Object[n * 2];
            }
            for (int i = 0; i < n; i++) {
                Object e = lamps.get(i);

                // Distance bits in the high half, index in the low half: one sort orders by distance, stable by index.
                held[i] = e;
                float d = distanceOf(e, a);
                // The -1 from distanceOf, NaN and anything at or beyond VP_RADIUS become
                // Float.MAX_VALUE, so they sort after every real distance and stay in their
                // original order.
                if (!(d >= 0 && d < TLLampReach.VP_RADIUS)) {
                    d = Float.MAX_VALUE;
                }
                // Distances here are never negative, so their float bits order the same way as the
                // floats do. The index sits in the low 32 bits, so equal distances keep list
                // order. Example: d 2.0f and index 5 pack to 0x4000000000000005.
                packed[i] = ((long) Float.floatToIntBits(d) << 32) | i;
            }
            Arrays.sort(packed, 0, n);
            // A raw List is needed to call set on a List<?>; every element written back came from
            // this same list.
            List upcast = lamps;
            for (int i = 0; i < n; i++) {
                // The low half of the packed value is the candidate's original index.
                upcast.set(i, held[(int) packed[i]]);
            }
            // Cleared so the scratch array holds no lamps between frames.
            Arrays.fill(held, 0, n, null);
            ordered = n;
            sortedFrames++;
            if (!toldSorted) {
                toldSorted = true;
                TLLog.info("lamp choice: " + n + " lights are on around you, more than Viewpoint's " + CANDIDATES
                        + " candidates: sorted by distance so the nearest are kept (shown once)");
            }
        } catch (Throwable t) {
            // Clearing ok makes ready() return false from now on, so this stops both the ordering
            // and the fade.
            ok = false;
            TLLog.error("lamp choice: ordering the candidates (switched off; Viewpoint's own order)", t);
        }
    }

    /**
     * Distance of one candidate, or -1 when it is out of range or not a lamp. Room lights are measured from their
     * nearest point to the camera.
     */
    static float distanceOf(Object e, Frame a) throws Throwable {
        Object lamp = (Object) entryLamp.invokeExact(e);
        if (lamp != null) {
            if ((int) lampRadius.invokeExact(lamp) <= 0) {
                return -1;
            }

            // The 0.5 measures from the middle of the lamp's square.
            float lx = (int) lampX.invokeExact(lamp) + 0.5f;
            float ly = (int) lampY.invokeExact(lamp) + 0.5f;
            int plane = (int) lampZ.invokeExact(lamp);
            float d = vpDistance(lx, ly, plane, a);
            if (d >= TLLampReach.REACH) {
                return -1;
            }

            return TLLampReach.peek(lx, ly, plane, a, d);
        }

        Object room = (Object) entryRoom.invokeExact(e);
        if (room == null) {
            return -1;
        }

        // The room's nearest point to the camera.
        int rx = (int) roomX.invokeExact(room), ry = (int) roomY.invokeExact(room);
        // The camera position clamped into the room gives its nearest point. Example: room x 10,
        // width 5, camera x 20 gives 15; camera x 12 gives 12.
        float nx = Math.max(rx, Math.min(rx + (int) roomW.invokeExact(room), a.camX));
        float ny = Math.max(ry, Math.min(ry + (int) roomH.invokeExact(room), a.camY));
        int plane = (int) roomZ.invokeExact(room);
        float d = vpDistance(nx, ny, plane, a);
        if (d >= TLLampReach.ROOM_REACH) {
            return -1;
        }

        return TLLampReach.peek(nx, ny, plane, a, d);
    }

    /** Distance from the camera, with height differences counted double. */
    static float vpDistance(float x, float y, int plane, Frame a) {
        // One plane of difference adds as much as two squares across.
        float dx = x - a.camX, dy = y - a.camY, dz = (plane - a.camZ) * 2f;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The ranked distances and keys read before the pick, and the strengths computed from them. */
    private static final float[] dByRank = new float[CANDIDATES];
    private static final float[] raw = new float[CANDIDATES];
    private static final float[] sortScratch = new float[CANDIDATES];
    private static final float[] strength = new float[DRAWN];
    private static final long[] keyByRank = new long[CANDIDATES];
    private static boolean fadeOff;

    /** How many ranks were read, and in which snapshot. */
    private static int rankedCount = -1;
    private static long rankedIn = -1;
    private static long lastFadeNs;

    /** Reads Viewpoint's ranked distances and lamp keys for this snapshot. Any failure turns the fade off. */
    public static void ranked(int count) {
        rankedCount = -1;
        if (!TLSettings.enabled || fadeOff || !ready() || registered < 0) {
            return;
        }

        try {
            int n = Math.min(registered, CANDIDATES);
            for (int i = 0; i < n; i++) {
                // vpOrder maps a rank to an entry index; the element unboxes to an int.
                int e = (int) vpOrder[i];
                dByRank[i] = vpDistance[e];
                // Room lights and empty entries get key -1, which later steps leave untracked.
                Object lamp = vpFound[e] == null ? null : (Object) entryLamp.invokeExact(vpFound[e]);
                keyByRank[i] = lamp == null ? -1 : lightKey(lamp);
            }
            rankedCount = n;
            rankedIn = snapshotNo;
        } catch (Throwable t) {
            // Only the fade is switched off; the candidate ordering keeps running.
            fadeOff = true;
            TLLog.error("lamp choice: reading the ranked lamps (fade at the cutoff switched off; Viewpoint's own)", t);
        }
    }

    /** A lamp's identity packed from its position and radius. */
    static long lightKey(Object lamp) throws Throwable {
        // Key layout: x in bits 40-63, y in 16-39, z in 8-15, radius in 0-7, each masked to its
        // width. Example: x 3, y 2, z 1, radius 5 gives (3<<40)|(2<<16)|(1<<8)|5.
        return ((long) ((int) lampX.invokeExact(lamp) & 0xFFFFFF) << 40)
                | ((long) ((int) lampY.invokeExact(lamp) & 0xFFFFFF) << 16)
                | ((long) ((int) lampZ.invokeExact(lamp) & 0xFF) << 8)
                | ((int) lampRadius.invokeExact(lamp) & 0xFF);
    }

    /**
     * Per-lamp strength for the drawn ranks. Lamps drawn last snapshot count as slightly nearer, the distance at rank
     * {@link #DRAWN} is the cutoff, and strength fades out over {@link #BAND} in front of it. A lamp's shown strength
     * rises at most {@link #RISE} per second.
     */
    static void strengths(int count, float[] d, long[] keys, float[] out, long now, long snap, float dt) {
        int n = Math.min(count, CANDIDATES);

        for (int i = 0; i < n; i++) {
            boolean hot = keys[i] != -1 && TLLampReach.drawnIn(keys[i], snap - 1, now);
            // Lamps drawn in the previous snapshot get their distance divided by STICKY, so one
            // near the cutoff doesn't swap in and out every frame.
            raw[i] = hot ? d[i] / TLLampReach.STICKY : d[i];
        }

        float cutoff = Float.POSITIVE_INFINITY;
        float cutoffLow = Float.POSITIVE_INFINITY;
        if (n > DRAWN) {
            System.arraycopy(raw, 0, sortScratch, 0, n);
            Arrays.sort(sortScratch, 0, n);
            // After sorting, sortScratch[DRAWN] is the nearest lamp that isn't drawn, and that
            // distance is the cutoff. With DRAWN or fewer lamps the cutoff stays infinite and edge
            // gives 1.
            cutoff = sortScratch[DRAWN];
            cutoffLow = cutoff - BAND;
        }

        int shown = Math.min(n, DRAWN);
        for (int i = 0; i < shown; i++) {
            // vpSmooth(24, 18, x) is 1 up to 18 and 0 from 24. Example: x 21 gives t 0.5 and a
            // weight of 0.5.
            float s = vpSmooth(24f, 18f, raw[i]) * edge(raw[i], cutoff, cutoffLow);
            if (keys[i] != -1) {
                // Strength may fall at once but rises by at most RISE * dt. At dt 1/60 that is
                // about 0.067 per frame, so going from 0 to full takes 0.25 s.
                s = Math.min(s, TLLampReach.shownIn(keys[i], snap - 1, now) + RISE * dt);
                TLLampReach.setShown(keys[i], s, now);
            }
            out[i] = s;
        }
    }

    /**
     * Replaces the drawn lamps' strengths with the faded ones. First checks that each uploaded slot holds the value
     * and key expected from the ranks; a mismatch turns the fade off.
     */
    private static void fade(SceneData s, int registered) {
        // The ranks must come from this snapshot and cover the same count, or slots can't be
        // matched to ranks.
        if (fadeOff || rankedIn != snapshotNo || rankedCount != Math.min(registered, CANDIDATES)) {
            return;
        }

        int drawn = Math.min(s.lightCount, DRAWN);
        // Slot order is only known when every drawn rank was uploaded.
        if (drawn <= 0 || drawn != Math.min(registered, DRAWN)) {
            return;
        }

        // Slots are laid out with shadow-casting lamps first, then the rest, each in rank order.
        for (int k = 0, i = 0; i < 2; i++) {
            for (int e = 0; e < drawn; e++) {
                if (vpCasts[e] == (i == 0)) {
                    // This repeats Viewpoint's own strength: the smooth curve times a taper over
                    // the last 8 ranks. Example: rank 44 gives (48-44)/8 = 0.5, and ranks up to 40
                    // get 1.
                    float want = vpSmooth(24f, 18f, dByRank[e])
                            * Math.min(1f, (DRAWN - e) / 8f);
                    long key = keyByRank[e];
                    // Index 7 of each slot is the strength. Slots for keyless lights are checked
                    // by value alone.
                    if (Math.abs(s.lights[k * TLVP.LIGHT_STRIDE + 7] - want) > 1e-4f
                            || (key != -1 && s.lightKeys[k] != key)) {
                        fadeOff = true;
                        TLLog.warn("lamp choice: Viewpoint's drawn lamps are not laid out as this version knows; its own fade kept");
                        return;
                    }
                    k++;
                }
            }
        }

        long now = now();
        // This dt spans the time between fades, not between snapshots, and is clamped the same way
        // as dt().
        float dt = lastFadeNs == 0 ? 1f / 60 : Math.max(0f, Math.min(0.25f, (now - lastFadeNs) * 1e-9f));
        lastFadeNs = now;
        strengths(rankedCount, dByRank, keyByRank, strength, now, snapshotNo, dt);
        for (int k = 0, i = 0; i < 2; i++) {
            for (int e = 0; e < drawn; e++) {
                if (vpCasts[e] == (i == 0)) {
                    // strength is indexed by rank e and written to slot k.
                    s.lights[k * TLVP.LIGHT_STRIDE + 7] = strength[e];
                    k++;
                }
            }
        }

        if (registered > DRAWN) {
            edgeFaded++;
        }
    }

    /**
     * Weight near the cutoff: 1 up to {@code fullBelow}, falling smoothly to 0 at {@code cutoff}. Always 1 when there
     * is no cutoff.
     */
    static float edge(float d, float cutoff, float fullBelow) {
        // Written as a negation so that a NaN cutoff also returns 1.
        if (!(cutoff < Float.POSITIVE_INFINITY)) {
            return 1;
        }
        return vpSmooth(cutoff, fullBelow, d);
    }

    static float vpSmooth(float start, float end, float x) {
        // When start exceeds end, the curve falls instead of rising. Example for edge: cutoff 30
        // and fullBelow 28.5 give 0.5 at d 29.25.
        float t = Math.max(0, Math.min(1, (x - start) / (end - start)));
        return t * t * (3 - 2 * t);
    }

    /** The drawn sets of this and the previous snapshot, and the change statistics. */
    private static final long[] drawnNow = new long[DRAWN];
    private static final long[] drawnBefore = new long[DRAWN];
    private static int countNow;
    private static int countBefore;
    private static long statsSince;
    private static int statsChanges;
    private static int statsFrames;
    private static boolean announced;

    private static void remember(SceneData s) {
        int drawn = Math.min(s.lightCount, DRAWN);
        long now = now();

        countNow = 0;
        for (int i = 0; i < drawn; i++) {
            long key = s.lightKeys[i];

            // Lights without a key aren't tracked.
            if (key == -1) {
                continue;
            }

            drawnNow[countNow++] = key;
            TLLampReach.markDrawn(key, snapshotNo, now);
        }

        // differ needs both sets sorted.
        Arrays.sort(drawnNow, 0, countNow);
        // Example: before {1,2,3} and now {2,3,4} give 2 changes.
        int changes = differ(drawnBefore, countBefore, drawnNow, countNow);

        System.arraycopy(drawnNow, 0, drawnBefore, 0, countNow);
        countBefore = countNow;

        statsChanges += changes;
        statsFrames++;

        if (statsSince == 0) {
            statsSince = now;
        }
        // setChanges holds the count from the last window of at least one second.
        if (now - statsSince >= 1_000_000_000L) {
            setChanges = statsChanges;
            if (TLSettings.lampDebug) {
                TLLog.info(String.format(Locale.ROOT,
                        "lamp choice: drawn set changed %d times in %.1f s (%d frames; %d drawn of %d candidates%s)",
                        statsChanges, (now - statsSince) * 1e-9, statsFrames, drawn, registered,
                        ordered > CANDIDATES ? ", " + ordered + " lights ordered" : ""));
            }
            statsSince = now;
            statsChanges = 0;
            statsFrames = 0;
        }
    }

    /** Members in {@code a} alone plus members in {@code b} alone. Both arrays must be sorted. */
    static int differ(long[] a, int an, long[] b, int bn) {
        int i = 0, j = 0, diff = 0;
        while (i < an && j < bn) {
            if (a[i] == b[j]) {
                i++;
                j++;
            } else if (a[i] < b[j]) {
                i++;
                diff++;
            } else {
                j++;
                diff++;
            }
        }

        // Whatever is left in either array has no partner, so it counts as a change.
        return diff + (an - i) + (bn - j);
    }

    private static void announce() {
        if (announced || !TLSettings.enabled) {
            return;
        }

        announced = true;
        TLLog.info("lamp choice: " + (TLSettings.lampsFollowView
                ? "lamps in view drawn out to 160 squares, kept for 4 s after you look away (steady while turning)"
                : "nearest lamps in every direction, out to 160 squares (Mod Option: lamp choice by distance only)")
                + "; " + (ready()
                ? "candidate ordering hook active (over " + CANDIDATES + " lights), smooth fade at the "
                        + DRAWN + "-lamp cutoff"
                : "candidate ordering off (see above)"));
    }

    /** Clears the per-world state. */
    static void reset() {
        TLLampReach.clear();
        // Clearing the previous set means the first frame in a new world isn't compared with the
        // old world's lamps.
        countBefore = 0;
        statsSince = 0;
        announced = false;
    }

    private TLLampOrder() {
    }
}
