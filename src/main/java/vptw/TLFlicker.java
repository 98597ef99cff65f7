package vptw;

import java.util.Arrays;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoBarbecue;
import zombie.iso.objects.IsoFire;
import zombie.iso.objects.IsoFireplace;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.util.list.PZArrayList;

/**
 * Fire flicker and storm power sag for the scene's point lights, keyed by the
 * engine's light keys, with each light's classification cached and rechecked
 * every 1.5 s.
 */
final class TLFlicker {

    private TLFlicker() {}

    // Open-addressed classification cache probing up to PROBE slots; when all
    // are taken by other keys the least recently checked one is replaced.
    private static final int SLOTS = 512;
    /**
     * keys, kinds, checked and used are parallel arrays indexed by the same slot.
     */
    private static final long[] keys = new long[SLOTS];
    private static final byte[] kinds = new byte[SLOTS];
    private static final long[] checked = new long[SLOTS];
    private static final boolean[] used = new boolean[SLOTS];
    
    private static int slotFor(long key) {
        // Spread the full key before choosing the cache entry.
        long z = key ^ key >>> 29 ^ key >>> 47;
        z *= 0x9E3779B97F4A7C15L;
        // The top 9 bits give 0..511; this shift and the mask below both assume SLOTS stays 512.
        int base = (int) (z >>> 55);
        int replace = base;
        for (int probe = 0; probe < PROBE; probe++) {
            int i = (base + probe) & (SLOTS - 1);
            // A free slot or the same key is taken at once; otherwise the least recently checked
            // of the probed slots is overwritten.
            if (!used[i] || keys[i] == key) return i;
            if (checked[i] < checked[replace]) replace = i;
        }
        return replace;
    }

    private static final int PROBE = 4;
    private static final long RECHECK_NS = 1_500_000_000L;

    static volatile int flickering;

    /** Forgets all cached classifications. */
    static void reset() {
        // Only the used flags are cleared; stale keys and kinds are ignored until their slot is
        // written again.
        Arrays.fill(used, false);
    }

    /**
     * Power surge: a new close strike (class 0) makes the lights sag and
     * recover over SURGE_NS, evaluated from the time since the strike.
     */
    private static int seenStrikes = -1;
    private static long surgeAt = Long.MIN_VALUE;
    static final long SURGE_NS = 900_000_000L;  // the whole sag + recovery window
    static volatile float surge;                // 1 at the strike, falling linearly to 0
    public static volatile float power = 1f;    // current sag multiplier

    /** Brownout curve for time t (seconds since a surge): a fast drop, a
     *  slower uneven recovery, floored at 0.15; phase varies it per light. */
    static float sag(float t, float phase) {
        // The 0.9 s window matches SURGE_NS. E.g. at t = 0 with phase 0.4: 1 - 0.62 - 0.17 ≈ 0.21.
        if (t < 0f || t >= 0.9f) return 1f;
        float dip = 0.62f * (float) Math.exp(-t * 4.5f);          // the drop
        float lag = 0.25f * (float) Math.exp(-t * 3.0f)
                * (0.5f + 0.5f * (float) Math.sin(t * 47f + phase)); // uneven recovery
        return Math.max(0.15f, 1f - dip - lag);
    }

    static void apply(Frame frame, IsoCell cell, long now) {
        SceneData sc = frame.scene;
        // Only lights up to DRAWN are tagged or adjusted.
        int n = Math.min(sc.lightCount, TLLampOrder.DRAWN);
        // The wrapped local clock keeps noise input small enough for float precision.
        float t = Sync.local();
        int flick = 0;

        // A new close strike restarts the surge.
        int st = Strikes.strikes;
        if (st != seenStrikes) {
            // seenStrikes starts at -1 so the first count seen only sets the baseline and never
            // starts a sag.
            if (seenStrikes >= 0 && Strikes.lastClass == 0 && TLSettings.stormSag
                    && Settings.enabled && Settings.lightning) surgeAt = now;
            seenStrikes = st;
        }
        float since = (now - surgeAt) * 1e-9f;
        // The explicit sentinel test avoids depending on what now - Long.MIN_VALUE overflows to.
        boolean dipping = surgeAt != Long.MIN_VALUE && now - surgeAt < SURGE_NS;
        // Linear fall over 0.9 s, e.g. 0.45 s after a strike gives 0.5.
        surge = dipping ? 1f - since / 0.9f : 0f;
        power = dipping ? sag(since, 0.4f) : 1f;

        float[] tags = TLReal.extra(sc); // per-light tags
        // Tags: 0 not processed, 1 flickering kind, 2 no key, 3 plain light.
        Arrays.fill(tags, 0, TLLampOrder.DRAWN, 0f);

        boolean sag3d = dipping && (TLSettings.fireFlicker || TLSettings.stormSag);
        for (int i = 0; i < n; i++) {
            long key = sc.lightKeys[i];
            // A keyless light cannot be cached; its sag phase comes from its index.
            if (key == -1L) {
                tags[i] = 2f;
                if (sag3d) dim(sc, i, sag(since, i * 1.7f));
                continue;
            }

            int slot = slotFor(key);
            // Reclassified when the slot is free, holds another key, or is older than 1.5 s.
            if (!used[slot] || keys[slot] != key || now - checked[slot] > RECHECK_NS) {
                float x = frame.camX - sc.lights[i * TLVP.LIGHT_STRIDE];
                float y = frame.camY - sc.lights[i * TLVP.LIGHT_STRIDE + 2];
                int z = Math.round(sc.lights[i * TLVP.LIGHT_STRIDE + 11]);
                keys[slot] = key;
                kinds[slot] = (byte) detect(cell, (int) Math.floor(x), (int) Math.floor(y), z);
                checked[slot] = now;
                used[slot] = true;
            }
            int kind = kinds[slot];
            tags[i] = kind == 0 ? 3f : 1f;
            if (kind == 0) {
                // Phase uses the key's low 10 bits, about 0..748, so each light dips differently.
                if (sag3d) dim(sc, i, sag(since, (key & 0x3ffL) * 0.731f));
                continue;
            }
            // With flicker off, fire lights stay tagged 1 but keep their colour.
            if (!TLSettings.fireFlicker) continue;
            float m = flicker(kind, t, (key & 0x3ffL) * 0.731f);
            int b = i * TLVP.LIGHT_STRIDE;
            // Green and blue dim harder than red as the flame drops.
            float glow = Math.max(0f, 1f - m) * 4f;
            sc.lights[b + 4] *= m;
            sc.lights[b + 5] *= m * (1f - 0.06f * glow);
            sc.lights[b + 6] *= m * (1f - 0.12f * glow);
            flick++;
        }
        flickering = flick;
    }

    // Uniform brightness scale for one light's colour.
    private static void dim(SceneData sc, int i, float m) {
        int b = i * TLVP.LIGHT_STRIDE;
        sc.lights[b + 4] *= m;
        sc.lights[b + 5] *= m;
        sc.lights[b + 6] *= m;
    }

    /**
     * Brightness multiplier around 1: three octaves of smooth value noise,
     * with amplitudes and speed chosen by kind. The per-light phase keeps
     * separate fires from pulsing together.
     */
    static float flicker(int kind, float t, float phase) {
        final float amp, amp2, amp3, freq;
        switch (kind) {
            // The fire amplitudes sum to 0.185, keeping the multiplier within 0.815..1.185.
            case 1: amp = 0.10f; amp2 = 0.06f; amp3 = 0.025f; freq = 1.1f; break; // fire
            case 2: amp = 0.06f; amp2 = 0.035f; amp3 = 0.015f; freq = 0.8f; break;
            default: amp = 0.025f; amp2 = 0.012f; amp3 = 0f; freq = 0.5f; break;
        }
        // Each octave is symmetric about zero so the result stays near 1.
        return 1f + amp * (2f * noise(t * freq + phase) - 1f)
                + amp2 * (2f * noise(t * freq * 2.7f + phase * 3.1f + 17f) - 1f)
                + amp3 * (2f * noise(t * freq * 6.9f + phase * 5.3f + 41f) - 1f);
    }

    /** Smooth 1D value noise: hashed lattice values blended with a Hermite
     *  curve, so successive samples vary continuously. */
    static float noise(float x) {
        float f = (float) Math.floor(x);
        float u = x - f;
        u = u * u * (3f - 2f * u); // smoothstep
        float a = hash(f), b = hash(f + 1f);
        return a * (1f - u) + b * u;
    }

    /** Deterministic per-value number in 0..1 (a cheap integer mix). */
    private static float hash(float v) {
        // Hashes the float's bit pattern, so the same lattice point always gives the same value.
        int k = Float.floatToIntBits(v) * 0x27d4eb2d;
        k = (k ^ (k >>> 15)) * 0x165667b1;
        k = k ^ (k >>> 13);
        // 24 bits over 16777215 give 0..1 inclusive.
        return (k & 0xffffff) / 16777215f;
    }

    private static int detect(IsoCell cell, int x, int y, int z) {
        IsoGridSquare sq = cell.getGridSquare(x, y, z);
        // A missing square counts as plain and stays cached as such until the next recheck.
        if (sq == null) return 0;
        // A burning square is fire.
        if (sq.haveFire() || sq.hasFireObject()) return 1;
        PZArrayList objs = sq.getObjects();
        int n = objs == null ? 0 : objs.size();
        for (int i = 0; i < n; i++) {
            IsoObject o = (IsoObject) objs.get(i);
            if (o == null) continue;
            if (o instanceof IsoFire) return 1;
            if (o instanceof IsoFireplace
                    && ((IsoFireplace) o).isLit()) return 1;
            if (o instanceof IsoBarbecue
                    && ((IsoBarbecue) o).isLit()) return 1;
            // Otherwise look up a registered flicker profile by item type or sprite name.
            String name = null;
            if (o instanceof IsoWorldInventoryObject) {
                InventoryItem it = ((IsoWorldInventoryObject) o).getItem();
                if (it != null) name = it.getFullType();
            } else if (o.getSprite() != null) {
                name = o.getSprite().getName();
            }
            // The first object with a nonzero registered profile decides the kind; the name may be
            // null here.
            int reg = TLProfiles.flickerFor(name);
            if (reg != 0) return reg;
        }
        return 0;
    }
}
