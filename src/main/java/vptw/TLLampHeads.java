/*
 * Moves the scene's lamp lights from where they were placed to the head of the lamp fixture
 * standing on their grid square. Each frame, apply walks the drawn lights, finds the square under
 * each and asks find for a head offset. That offset comes from the fixture's 3D model when the
 * pack system binds one, or else from a fixed table keyed by sprite name. Model heads are worked
 * out once per model on a background thread by readObj and headOf and then cached; until then find
 * answers null and the light stays put. Answers per light sit in a small timed cache keyed by the
 * light's key, and apply also fills each light's block in TLReal's extra array.
 */
package vptw;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import viewpoint.core.Frame;
import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;
import viewpoint.render.PackModel;
import viewpoint.render.SceneData;
import viewpoint.world.ChunkCache;
import viewpoint.world.WorldMesher;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.util.list.PZArrayList;

 final class TLLampHeads {

    /**
     * Head types, stored as a float in the fourth element of every head and added to 4 in a moved
     * light's extra code, so that code's integer part minus 4 gives the type back.
     */
    static final int ARM = 0, TOP = 1, DOUBLE = 2, WALL = 3;

// xored into a light's key once it has been moved to its head; how many lights got their heads this frame
    private static final long MOVED = 0x5A00000000000000L;
    static volatile int moved;
    /**
     * Must stay a power of two: slotFor keeps the top 9 bits of its hash (512 = 2^9) and masks
     * with SLOTS - 1.
     */
    private static final int SLOTS = 512;
// cached head per light key, with the time it was last looked up
    private static final long[] keys = new long[SLOTS];
    private static final float[][] heads = new float[SLOTS][];
    private static final long[] checked = new long[SLOTS];
    /**
     * An unused slot's key, head and time are ignored, which lets reset clear the cache by
     * touching only this array.
     */
    private static final boolean[] used = new boolean[SLOTS];
    /**
     * Sentinel for "no lamp here", compared by identity, so it stays distinct from null, which
     * means a model is still being read and the answer is pending.
     */
    private static final float[] NONE = new float[0];
    private static final long RECHECK_NS = 2_000_000_000L;   // re-ask the table/model this often
    private static final long PENDING_NS = 300_000_000L;     // while a 3D model is still being read

    /**
     * Mixes the key, multiplies by the 64-bit golden-ratio constant and keeps the top 9 bits as a
     * start slot in 0..511. It then probes up to four consecutive slots, wrapping at 512, and
     * returns the first unused one or the one already holding this key. If all four hold other
     * keys, it returns the one looked up longest ago (smallest checked time), and the caller
     * overwrites it.
     */
    private static int slotFor(long key) {
        int start = (int) ((key ^ (key >>> 29) ^ (key >>> 47)) * 0x9E3779B97F4A7C15L >>> 55) & (SLOTS - 1);
        int victim = start;
        for (int i = 0; i < 4; i++) {
            int slot = (start + i) & (SLOTS - 1);
            if (!used[slot] || keys[slot] == key) return slot;
            if (checked[slot] < checked[victim]) victim = slot;
        }
        return victim;
    }

    /**
     * The next apply calls find again for every light; the old heads stay in memory but are never
     * read.
     */
    static void reset() { Arrays.fill(used, false); }

// per-frame counts for the report
    static int seen, fromModels, fromTable, pendingModels;

    private static String lastReport = "";
    private static long reportAt;

    /**
     * Works on the first min(lightCount, DRAWN) lights and skips keys of -1. Where a head is
     * known, it rewrites that light's position, rise and key in place in the scene. nowNs is
     * compared with stored nanosecond times for cache expiry and for report throttling.
     */
    static void apply(Frame frame, IsoCell cell, long nowNs) {
        TLReal.amount();
        SceneData scene = frame.scene;
        int count = Math.min(scene.lightCount, TLLampOrder.DRAWN);
        float[] extra = TLReal.extra(scene);
        seen = fromModels = fromTable = pendingModels = 0;
// clear the per-light block before refilling it
        Arrays.fill(extra, TLReal.FROM, 250, 0f);
        int moved = 0;
        for (int i = 0; i < count; i++) {
            long key = scene.lightKeys[i];
            if (key == -1L) continue;
            // o is the light's stride in scene.lights and e its four-float slot in extra. Light
            // positions are camera-relative: elements 0 and 2 are subtracted from camX and camY to
            // give the world tile, and element 1 is height.
            int o = i * TLVP.LIGHT_STRIDE, e = TLReal.FROM + i * 4;
            boolean far = farOut(scene.lights[o], scene.lights[o + 2]);
            extra[e]     = scene.lights[o];
            extra[e + 1] = scene.lights[o + 1];
            extra[e + 2] = scene.lights[o + 2];
            // After the +1 at the move step this ends as 0 (near, not moved), 1 (near, moved), 2
            // (far, not moved) or 3 (far, moved).
            extra[e + 3] = far ? 2f : 0f;   // 2 = far out

            int slot = slotFor(key);
// the grid square under the light
            int sx = (int) Math.floor(frame.camX - scene.lights[o]);
            int sy = (int) Math.floor(frame.camY - scene.lights[o + 2]);
            int sz = Math.round(scene.lights[o + TLVP.L_LEVEL]);
// cached per light: looked up again after RECHECK_NS, or after PENDING_NS while its model is still being read
            float[] head = used[slot] && keys[slot] == key ? heads[slot] : null;
            long age = nowNs - checked[slot];
            // A fresh find happens for an empty slot, a slot held by another key, any answer older
            // than 2 s, or a pending (null) answer older than 0.3 s. NONE answers are kept the
            // full 2 s.
            if (!used[slot] || keys[slot] != key || age > RECHECK_NS || (head == null && age > PENDING_NS)) {
                head = find(cell, sx, sy, sz);
                keys[slot] = key;
                heads[slot] = head;
                checked[slot] = nowNs;
                used[slot] = true;
            }

            seen++;
            // A pending light counts here every frame until a retry brings back a real answer.
            if (head == null) pendingModels++;
            if (head == null || head == NONE) continue;   // not a lamp, or we are still reading its model

            // Heads from place carry a fifth element of 1f, while table entries have only four.
            if (head.length > 4 && head[4] > 0.5f) fromModels++; else fromTable++;

            extra[e + 3] += 1; // mark: moved to its head

// move the light to the head
            float headX = sx + 0.5f + head[0], headY = sy + 0.5f + head[1];
            scene.lights[o]     = frame.camX - headX;
            scene.lights[o + 2] = frame.camY - headY;
            // Takes the old rise out of the height to get the base, then adds the head height and
            // stores it as the new rise, so the height and L_RISE stay consistent.
            float depth = scene.lights[o + 1] - scene.lights[o + TLVP.L_RISE];
            scene.lights[o + 1] = depth + head[2];
            scene.lights[o + TLVP.L_RISE] = head[2];
            // Xoring with MOVED again gives the original key back.
            scene.lightKeys[i] = key ^ MOVED;
// unless already 1, encode the head type and its height
            if (extra[i] != 1f) extra[i] = 4f + head[3] + Math.min(9.9f, Math.max(0.3f, head[2])) / 10f;
            moved++;
        }
        // Published only after the loop, so readers see a finished count rather than a partial
        // one.
        TLLampHeads.moved = moved;

// report what was found - only when that answer changes, and at most every ten seconds
        if (nowNs - reportAt > 10_000_000_000L && seen > 0) {
            reportAt = nowNs;
            String state = pendingModels > 0 ? "reading" : "placed";
            if (!state.equals(lastReport)) {
                lastReport = state;
                TLLog.info("lamps lit from their fixtures' heads: " + moved + " of " + seen + " nearby" +
                    " (from 3D models " + fromModels + ", from the vanilla lamp table " + fromTable +
                    (pendingModels > 0 ? ", models being read " + pendingModels : "") + ")");
            }
        }
    }

// more than 22 tiles from the camera
    static boolean farOut(float lx, float ly) {
        // 484 is 22 squared, so squared distances are compared with no square root. The arguments
        // are the light's x and z, its horizontal camera-relative axes.
        return lx * lx + ly * ly > 484f;
    }

    /**
     * Returns the first lamp-like object's head that passes sane. It returns NONE when the square
     * is missing or holds no usable lamp, and null when nothing usable was found but some model is
     * still being read. A later object's usable head wins over an earlier pending one.
     */
    static float[] find(IsoCell cell, int x, int y, int z) {
        IsoGridSquare sq = cell.getGridSquare(x, y, z);
        if (sq == null) return NONE;
        PZArrayList<IsoObject> objs = sq.getObjects();
        int n = objs == null ? 0 : objs.size();
        boolean pending = false;
        for (int i = 0; i < n; i++) {
            IsoObject obj = objs.get(i);
            IsoSprite spr = obj == null ? null : obj.getSprite();
            String name = spr == null ? null : spr.getName();
            if (name == null || !lampish(name)) continue;
// the 3D model first: it is read from disk (once, off this thread). until that read lands this light has no answer yet.
            float[] head = null;
            try {
                // The model route runs only when ChunkCache reports packs on this square and
                // ModelPacks gives a binding. Any throw leaves head null and falls through to the
                // table.
                PackBind b = ChunkCache.packsOn(sq) ? ModelPacks.bind(spr) : null;
                if (b != null) {
                    float[] m = modelHead(b.model);
                    // A pending model skips this object without trying the table, so the table
                    // never stands in for a model that has not been read yet.
                    if (m == null) { pending = true; continue; }
                    // NONE here means the model gives no head (no model, unreadable or unsuitable
                    // shape), so the table is tried instead.
                    if (m != NONE) head = place(b, spr, obj, m);
                }
            } catch (Throwable ignored) { }
            // no model head: fall back to the vanilla lamp table
            if (head == null) head = TABLE.get(name);
            // A head from either source that fails sane is dropped, and the next object on the
            // square is tried.
            if (head == null || !sane(head)) continue;
            return head;
        }
        return pending ? null : NONE;
    }

    /**
     * Case-insensitive match on the sprite name: a "lighting_" prefix, or "lamp", "streetlight" or
     * "street_light" anywhere in it.
     */
    static boolean lampish(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("lighting_") || n.contains("lamp") || n.contains("streetlight") || n.contains("street_light");
    }

    /**
     * Accepts heads within 1.4 tiles of the square centre on both horizontal axes and 0.6 to 7.5
     * high. Table entry lighting_outdoor_01_65 (1.208, 0.944, 2.713) sits near the horizontal
     * limit.
     */
    static boolean sane(float[] head) {
        return Math.abs(head[0]) <= 1.4f && Math.abs(head[1]) <= 1.4f && head[2] >= 0.6f && head[2] <= 7.5f;
    }

    /**
     * Scratch output for b.place, shared by every call; place reads what it needs from it before
     * returning.
     */
    private static final float[] placed = new float[3];

// the tile offset of a model-space head, through the object's own placement
    static float[] place(PackBind b, IsoSprite spr, IsoObject obj, float[] local) {
        b.place(local[0], local[1], local[2], PackBind.turns(spr), placed);
        float wx = b.x - placed[0], wy = b.y - placed[2];
        float rise;
        try { rise = WorldMesher.rise(obj); } catch (Throwable t) { rise = 0f; }
        float wz = rise + b.z + placed[1];
        return new float[]{wx, wy, wz, local[3], 1f};
    }

    /**
     * Final head per model, NONE included; once present, modelHead returns it with no further
     * work.
     */
    private static final java.util.concurrent.ConcurrentHashMap<PackModel, float[]> modelHeads = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Entries are never removed, so each model is queued for reading at most once.
     */
    private static final java.util.concurrent.ConcurrentHashMap<PackModel, Boolean> reading = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Made on first need as a single daemon thread at minimum priority, so reads run one at a time
     * and do not keep the program alive.
     */
    private static java.util.concurrent.ExecutorService reader;

    /**
     * Returns the cached head, NONE when there is no model, or null while the answer is not ready.
     * Null also covers a model without bounds or a file yet, and it makes apply retry the light
     * after PENDING_NS.
     */
    static float[] modelHead(PackModel m) {
        if (m == null) return NONE;
        float[] done = modelHeads.get(m);
        if (done != null) return done;
        float[] b = m.bounds();
        if (b == null || m.obj == null) return null;
        // Only the first caller per model gets null from putIfAbsent and queues a read; later
        // callers fall through to return null.
        if (reading.putIfAbsent(m, Boolean.TRUE) == null) {
            if (reader == null) reader = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "TrueWeathers lamp heads"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
            });
            float[] bb = b.clone();
            reader.execute(() -> {
                float[] head;
                try {
                    head = headOf(readObj(m.obj), bb);
                } catch (Throwable t) {
                    head = NONE;
                }
                modelHeads.put(m, head == null ? NONE : head);
            });
        }
        return null; // pending: asked again once the read has landed
    }

// the vertex positions (not normals, not faces) of an .obj, in the model's own units
    static float[] readObj(java.io.File f) throws java.io.IOException {
        float[] pos = new float[3072];
        int n = 0;
        try (java.io.BufferedReader in = Files.newBufferedReader(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() < 2 || line.charAt(0) != 'v' || line.charAt(1) != ' ') continue;
                String[] tok = line.trim().split("\\s+");
                if (tok.length < 4) continue;
                if (n + 3 > pos.length) pos = java.util.Arrays.copyOf(pos, pos.length * 2);
                float x = Float.parseFloat(tok[1]), y = Float.parseFloat(tok[2]), z = Float.parseFloat(tok[3]);
                // After the swap, element 1 of each vertex is the file's z, which headOf treats as
                // up.
                pos[n++] = -x; pos[n++] = z; pos[n++] = -y; // .obj (x, y, z) stored as (-x, z, -y)
            }
        }
        return java.util.Arrays.copyOf(pos, n);
    }

    /**
     * Finds the head in model space from the vertex cloud, as {x, up, z, type} or NONE. Models
     * under 0.8 tall get WALL heads. Taller ones are judged from the foot and from vertices above
     * 60% of the height. If none of those reaches 0.3 or more from the foot horizontally, the lamp
     * is TOP; otherwise the count of vertices reaching the opposite way decides between ARM and
     * DOUBLE.
     */
    static float[] headOf(float[] pos, float[] bounds) {
        int n = pos.length / 3;
        if (n < 4) return NONE;
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < n; i++) for (int a = 0; a < 3; a++) {
            float v = pos[i * 3 + a];
            if (v < lo[a]) lo[a] = v;
            if (v > hi[a]) hi[a] = v;
        }
// shift each axis onto the model's reported bounds when they differ from the file's by a small offset
        if (bounds != null && bounds.length >= 6) for (int a = 0; a < 3; a++) {
            float d = bounds[a] - lo[a];
            if (!(Math.abs(d) > 1e-4f && Math.abs(d) < 2f)) continue;
            for (int i = 0; i < n; i++) pos[i * 3 + a] += d;
            lo[a] += d; hi[a] += d;
        }
        float top = hi[1] - lo[1];
        // Flat or degenerate models, with height 0.05 or less or NaN, yield NONE.
        if (!(top > 0.05f)) return NONE;
        // WALL head: the box's horizontal centre, 0.03 below its lowest point.
        if (top < 0.8f) return new float[]{(lo[0] + hi[0]) * .5f, lo[1] - 0.03f, (lo[2] + hi[2]) * .5f, WALL};

// the lamp's foot: the mean of everything in the bottom 15% of the box
        double fx = 0, fz = 0;
        int fn = 0;
        float footTop = lo[1] + 0.15f * top;
        for (int i = 0; i < n; i++) if (pos[i * 3 + 1] < footTop) { fx += pos[i * 3]; fz += pos[i * 3 + 2]; fn++; }
        if (fn == 0) return NONE;
        fx /= fn;
        fz /= fn;
        float upper = lo[1] + 0.6f * top;
        double r = 0;
        int bi = -1;
        // r becomes the farthest horizontal reach from the foot among upper vertices. bi stays -1
        // only if every such vertex lies exactly on the foot's vertical line.
        for (int i = 0; i < n; i++) {
            if (pos[i * 3 + 1] <= upper) continue;
            double d = Math.hypot(pos[i * 3] - fx, pos[i * 3 + 2] - fz);
            if (d > r) { r = d; bi = i; }
        }
        if (bi < 0) return NONE;

// narrow top: the head sits under the top 20% of the model
        if (r < 0.3) {
            double cx = 0, cz = 0, by = Double.MAX_VALUE;
            int c = 0;
            for (int i = 0; i < n; i++) if (pos[i * 3 + 1] > hi[1] - 0.2f * top) {
                cx += pos[i * 3];
                cz += pos[i * 3 + 2];
                by = Math.min(by, pos[i * 3 + 1]);
                c++;
            }
            return new float[]{(float) (cx / c), (float) by - 0.03f, (float) (cz / c), 1f};
        }

// arm: the head is at the far end of the widest upper reach from the foot
        double dx = (pos[bi * 3] - fx) / r, dz = (pos[bi * 3 + 2] - fz) / r;
        double sx = 0, sz = 0, mouth = -Double.MAX_VALUE;
        int mn = 0, shaft = 0;
        for (int i = 0; i < n; i++) {
            if (pos[i * 3 + 1] <= upper) continue;
            double t = (pos[i * 3] - fx) * dx + (pos[i * 3 + 2] - fz) * dz;
            if (t > 0.8 * r) { sx += pos[i * 3]; sz += pos[i * 3 + 2]; mouth = Math.max(mouth, pos[i * 3 + 1]); mn++; }
            else if (t < -0.8 * r) shaft++;
        }
        double by = Double.MAX_VALUE;
        // The head's height is the lowest mouth vertex within 0.4 of the mouth's highest point,
        // minus 0.03, so it sits just under the shade.
        for (int i = 0; i < n; i++) if (pos[i * 3 + 1] > upper && (pos[i * 3] - fx) * dx + (pos[i * 3 + 2] - fz) * dz > 0.8 * r && pos[i * 3 + 1] > mouth - 0.4) by = Math.min(by, pos[i * 3 + 1]);
        float hy = (float) by - 0.03f;
        // Example: r of 0.9 puts the cuts at t > 0.72 and t < -0.72. With 10 mouth vertices and 5
        // shaft vertices, 5 > 4, so the lamp is DOUBLE and centred on the foot. With 3 shaft
        // vertices it stays ARM at the mouth's mean x and z.
        if (shaft > 0.4 * mn) return new float[]{(float) fx, hy, (float) fz, DOUBLE}; // arms both ways
        return new float[]{(float) (sx / mn), hy, (float) (sz / mn), ARM};
    }

    /**
     * Maps a sprite name to {x, y, height, type} in tiles from the square centre. It is filled
     * once by the static block and read by find.
     */
    static final HashMap<String, float[]> TABLE = new HashMap<>();

    static {
        put("lighting_outdoor_01_0", TOP, -0.080f, -0.079f, 2.500f);
        put("lighting_outdoor_01_1", TOP, 0.087f, 0.111f, 2.364f);
        put("lighting_outdoor_01_2", TOP, -0.078f, -0.060f, 2.100f);
        put("lighting_outdoor_01_3", TOP, 0.064f, 0.090f, 2.360f);
        put("lighting_outdoor_01_4", TOP, 0.026f, 0.027f, 2.474f);
        put("lighting_outdoor_01_5", TOP, 0.065f, 0.062f, 1.782f);
        put("lighting_outdoor_01_6", ARM, 0.696f, 0.053f, 1.808f);
        put("lighting_outdoor_01_7", DOUBLE,0.025f, 0.021f, 1.954f);
        // Entries 8 to 11 are one arm turned through four directions at one height: the 0.910
        // offset goes from -y to +x to +y to -x. Entries 12 to 15 and 20 to 23 follow the same
        // turn with 0.575 and 0.120.
        put("lighting_outdoor_01_8", ARM, -0.001f, -0.910f, 2.347f);
        put("lighting_outdoor_01_9", ARM,  0.910f, -0.001f, 2.347f);
        put("lighting_outdoor_01_10", ARM, 0.001f, 0.910f, 2.347f);
        put("lighting_outdoor_01_11", ARM, -0.910f, 0.001f, 2.347f);
        put("lighting_outdoor_01_12", ARM, -0.575f, 0.120f, 1.704f);
        put("lighting_outdoor_01_13", ARM,  0.120f, 0.575f, 1.704f);
        put("lighting_outdoor_01_14", ARM,  0.575f, -0.120f, 1.704f);
        put("lighting_outdoor_01_15", ARM, -0.120f, -0.575f, 1.704f);
        put("lighting_outdoor_01_16", TOP, 0.000f, -0.000f, 2.510f);
        put("lighting_outdoor_01_17", TOP, 0.000f, -0.000f, 2.465f);
        put("lighting_outdoor_01_18", DOUBLE,-0.000f, -0.000f, 2.021f);
        put("lighting_outdoor_01_19", DOUBLE,-0.000f, 0.000f, 2.021f);
        put("lighting_outdoor_01_20", ARM, -0.575f, -0.121f, 1.704f);
        put("lighting_outdoor_01_21", ARM, -0.121f, 0.575f, 1.704f);
        put("lighting_outdoor_01_22", ARM, 0.575f, 0.121f, 1.704f);
        put("lighting_outdoor_01_23", ARM, 0.121f, -0.575f, 1.704f);
        put("lighting_outdoor_01_24", WALL, 0.000f, -0.242f, 1.502f);
        put("lighting_outdoor_01_25", WALL, -0.242f, 0.134f, 1.477f);
        put("lighting_outdoor_01_26", WALL, -0.066f, -0.269f, 1.231f);
        put("lighting_outdoor_01_27", WALL,  -0.269f, -0.012f, 1.256f);
        put("lighting_outdoor_01_28", WALL,  -0.234f, 0.158f, 1.234f);
        put("lighting_outdoor_01_29", WALL, 0.059f, -0.352f, 1.166f);
        put("lighting_outdoor_01_30", WALL,  -0.274f, 0.139f, 1.014f);
        put("lighting_outdoor_01_31", WALL, 0.048f, -0.274f, 0.999f);
        put("lighting_outdoor_01_32", WALL,  -0.040f, -0.381f, 1.523f);
        put("lighting_outdoor_01_33", WALL,  -0.372f, 0.049f, 1.563f);
        put("lighting_outdoor_01_34", WALL,   0.000f, -0.312f, 1.544f);
        put("lighting_outdoor_01_35", WALL,   -0.312f, -0.008f, 1.585f);
        put("lighting_outdoor_01_36", WALL,   -0.179f, 0.372f, 1.409f);
        put("lighting_outdoor_01_37", WALL,   0.372f,  -0.099f, 1.442f);
        put("lighting_outdoor_01_38", WALL,   0.312f,  -0.022f, 1.411f);
        put("lighting_outdoor_01_39", WALL,   -0.200f, 0.312f, 1.387f);
        put("lighting_outdoor_01_40", WALL,   0.000f,  -0.372f, 1.611f);
        put("lighting_outdoor_01_41", WALL,   -0.369f,  0.083f, 1.646f);
        put("lighting_outdoor_01_44", WALL,   0.314f, 0.876f, 1.802f);
        put("lighting_outdoor_01_45", WALL,   0.786f,  0.324f, 1.761f);
        put("lighting_outdoor_01_48", DOUBLE,0.068f, -0.104f, 2.153f);
        put("lighting_outdoor_01_49", DOUBLE,0.065f, 0.099f, 2.153f);
        put("lighting_outdoor_01_50", DOUBLE,0.070f, 0.038f, 2.153f);
        put("lighting_outdoor_01_51", DOUBLE,-0.132f, 0.061f, 2.153f);
        put("lighting_outdoor_01_52", TOP, -0.055f, -0.048f, 2.322f);
        put("lighting_outdoor_01_53", DOUBLE,-0.157f, -0.135f, 1.465f);
        put("lighting_outdoor_01_54", DOUBLE,0.076f, 0.056f, 1.928f);
        put("lighting_outdoor_01_55", TOP, -0.045f, -0.000f, 2.460f);
        put("lighting_outdoor_01_58", WALL,  -0.107f, -0.005f, 1.953f);
        put("lighting_outdoor_01_59", WALL,  -0.304f, -0.111f, 1.383f);
        put("lighting_outdoor_01_60", WALL,  -0.063f, 0.149f, 2.086f);
        put("lighting_outdoor_01_62", WALL,  -0.152f, -0.060f, 1.383f);
        put("lighting_outdoor_01_63", TOP, -0.130f, -0.100f, 2.163f);
        put("lighting_outdoor_01_64", ARM,  0.020f, -0.454f, 1.489f);
        put("lighting_outdoor_01_65", ARM,  1.208f,  0.944f, 2.713f);
        put("lighting_outdoor_01_66", WALL,  -0.068f, 0.129f, 1.643f);
        put("lighting_outdoor_01_67", WALL,  -0.030f, 0.090f, 2.005f);
        put("lighting_outdoor_01_68", WALL,   0.030f, 0.090f, 1.727f);
        put("lighting_outdoor_01_69", WALL,   0.028f, 0.125f, 2.048f);
        put("lighting_outdoor_01_72", TOP, -0.110f, -0.063f, 2.182f);
        put("lighting_outdoor_01_73", WALL,  -0.803f, -0.684f, 1.038f);
        put("lighting_outdoor_01_74", WALL,   -0.012f, 0.142f, 1.800f);
        put("lighting_outdoor_01_75", WALL,  -0.459f, -0.340f, 1.688f);
        put("lighting_outdoor_01_76", WALL,   0.107f, 0.204f, 1.853f);
        put("lighting_outdoor_01_77", WALL,  -0.685f, -0.600f, 1.455f);
        put("lighting_outdoor_01_82", WALL,   0.159f, 0.102f, 2.130f);
        put("lighting_outdoor_01_83", WALL,   0.159f, 0.009f, 1.667f);
        put("lighting_outdoor_01_84", WALL,  -0.636f, -0.672f, 1.473f);
        put("lighting_outdoor_01_85", WALL,  -0.650f, -0.651f, 1.017f);
        put("lighting_outdoor_01_86", WALL,   0.150f, 0.150f, 1.725f);
        put("lighting_outdoor_01_87", TOP, -0.117f, -0.101f, 2.127f);
    }

    /**
     * Puts the type fourth, the same layout headOf returns.
     */
    private static void put(String name, int type, float x, float y, float z) {
        TABLE.put(name, new float[]{x, y, z, type});
    }

    private TLLampHeads() { }
}
