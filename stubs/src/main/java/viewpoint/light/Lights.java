// Stand-in for Project Viewpoint: the lamps a frame draws: the nearest, the closest few casting shadows.
package viewpoint.light;

import java.util.ArrayList;
import java.util.Arrays;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

public class Lights {
    static final int CANDIDATES = 512, DRAWN = SceneData.MAX_LIGHTS, SHADOWS = 4;
    static final float S = 2.4494896f, RISE = 1.2f;

    private static final ArrayList<SourceRegister.Entry> candidates = new ArrayList<>();
    /** By candidate: its distance and its entry; by rank: the candidate, and whether it casts. */
    private static final float[] distance = new float[CANDIDATES];
    private static final Object[] found = new Object[CANDIDATES];
    private static final Object[] order = new Object[CANDIDATES];
    private static final boolean[] casts = new boolean[DRAWN];

    public static void snapshot(Frame f) {
        SceneData s = f.scene;
        SourceRegister.on(candidates);
        int n = Math.min(registered(), CANDIDATES);
        Integer[] rank = new Integer[n];
        for (int e = 0; e < n; e++) {
            SourceRegister.Entry entry = candidates.get(e);
            found[e] = entry;
            rank[e] = e;
            if (entry.lamp() != null) {
                SourceRegister.Lamp l = entry.lamp();
                distance[e] = distance(l.x() + 0.5f, l.y() + 0.5f, l.z(), f);
            } else {
                SourceRegister.RoomLight r = entry.room();
                float nx = Math.max(r.x(), Math.min(r.x() + r.width(), f.camX));
                float ny = Math.max(r.y(), Math.min(r.y() + r.height(), f.camY));
                distance[e] = distance(nx, ny, r.z(), f);
            }
        }
        Arrays.sort(rank, (a, b) -> Float.compare(distance[a], distance[b]));
        for (int i = 0; i < n; i++) order[i] = rank[i];
        shadows(Math.min(n, SHADOWS));
        // the casters first, then the rest, each in rank order
        int drawn = Math.min(n, DRAWN), k = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int e = 0; e < drawn; e++) {
                if (casts[e] != (pass == 0)) continue;
                int c = (int) order[e];
                float strength = smooth(24f, 18f, distance[c]) * Math.min(1f, (DRAWN - e) / 8f);
                fill(s, f, k++, (SourceRegister.Entry) found[c], strength);
            }
        }
        s.lightCount = drawn;
    }

    /** How many sources are candidates this frame. */
    public static int registered() {
        return candidates.size();
    }

    /** Distance from the camera, height differences counted double. */
    public static float distance(float x, float y, int plane, Frame f) {
        float dx = x - f.camX, dy = y - f.camY, dz = (plane - f.camZ) * 2f;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The nearest lamps of the ranked ones cast shadows. */
    public static void shadows(int count) {
        for (int e = 0; e < DRAWN; e++) {
            casts[e] = e < count && ((SourceRegister.Entry) found[(int) order[e]]).lamp() != null
                    && distance[(int) order[e]] < 24f;
        }
    }

    private static void fill(SceneData s, Frame f, int k, SourceRegister.Entry e, float strength) {
        int o = k * SceneData.LIGHT_STRIDE;
        Arrays.fill(s.lights, o, o + SceneData.LIGHT_STRIDE, 0f);
        float x, y, rise;
        int z;
        if (e.lamp() != null) {
            SourceRegister.Lamp l = e.lamp();
            x = l.x() + 0.5f;
            y = l.y() + 0.5f;
            z = l.z();
            rise = RISE;
            s.lights[o + 3] = l.radius();
            s.lights[o + 4] = l.r();
            s.lights[o + 5] = l.g();
            s.lights[o + 6] = l.b();
            s.lightKeys[k] = ((long) (l.x() & 0xFFFFFF) << 40) | ((long) (l.y() & 0xFFFFFF) << 16)
                    | ((long) (l.z() & 0xFF) << 8) | (l.radius() & 0xFF);
        } else {
            SourceRegister.RoomLight r = e.room();
            x = r.x() + r.width() * 0.5f;
            y = r.y() + r.height() * 0.5f;
            z = r.z();
            rise = 2f;
            s.lights[o + 3] = Math.max(r.width(), r.height());
            s.lights[o + 4] = r.r();
            s.lights[o + 5] = r.g();
            s.lights[o + 6] = r.b();
            s.lightKeys[k] = -1L;
        }
        s.lights[o] = f.camX - x;
        s.lights[o + 1] = (z - f.camZ) * S + rise;
        s.lights[o + 2] = f.camY - y;
        s.lights[o + 7] = strength;
        s.lights[o + 8] = 1f;
        s.lights[o + 10] = rise;
        s.lights[o + 11] = z;
    }

    static float smooth(float start, float end, float x) {
        float t = Math.max(0, Math.min(1, (x - start) / (end - start)));
        return t * t * (3 - 2 * t);
    }
}
