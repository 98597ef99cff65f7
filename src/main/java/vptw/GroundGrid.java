package vptw;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

import zombie.characters.IsoPlayer;

/**
 * <p>The ground's state around the player: snow cover, standing water, wetness, ground temperature and
 * current precipitation on a 64x64 grid of 100-square cells.</p>
 * <p>The grid follows the player. Its origin snaps to 8-cell steps once the player is more than 16 cells
 * off center; the overlap is copied and newly entered cells are seeded from the area state (or the
 * current global values when there is none). Chunk loads correct the area average back to the loaded
 * values, and the grid is uploaded as an RGBA8 texture for the shaders.</p>
 */
public final class GroundGrid {
    static final int N = 64;                  // cells per side
    static final int STEP_CELLS = 8;          // one recenter shift, cells
    static final int PER_FRAME = 512;         // cells stepped per frame
    static final float CELL = 100f;           // world squares per cell
    static final int UNIT = 40;               // texture unit of the ground map

    // per cell state
    static final float[] snow = new float[N * N];
    static final float[] water = new float[N * N];
    static final float[] wet = new float[N * N];
    static final float[] ground = new float[N * N];
    static final float[] precip = new float[N * N];
    static final float[] lastT = new float[N * N];
    static final double[] lastH = new double[N * N];

    /**
     * Integer.MIN_VALUE means no grid yet. index(), save(), bind() and areaCorrect() all treat it
     * as "no grid", and follow() skips copying the overlap.
     */
    static volatile int ox = Integer.MIN_VALUE;   // grid origin, cells, world = o*CELL
    static volatile int oy;
    private static int cursor;
    private static volatile int version;
    private static final long T0 = System.nanoTime();

    /** World maxima for the shader's normalization - recomputed over the whole grid each full sweep. */
    public static volatile float maxCover, maxPuddles, maxWet;

    /** Maxima over the 5x5 cells around the player. */
    public static volatile float nearCover, nearPuddles, nearWet;
    private static float sMaxCover, sMaxPuddles, sMaxWet;
    public static volatile int corrections, loaded;
    private static volatile boolean live;

    /** True while the grid is switched on and being stepped. */
    static boolean on() { return Settings.groundMap && live; }

    // =========================================================================

    /**
     * Steps PER_FRAME cells of a sweep that rotates over the whole grid, then sets the player's own cell
     * from the global state.
     */
    static void step(Storm.Inputs field) {
        // Clearing live makes on() false, so snowAt and waterAt fall back to the global scalars
        // while the grid is switched off.
        if (!(Settings.groundMap && Settings.enabled)) { live = false; return; }
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null) return;
        // floor, not a cast, so negative positions map to the cell on the low side: x = -50 is
        // cell -1, not 0.
        int pcx = (int) Math.floor(p.getX() / CELL), pcy = (int) Math.floor(p.getY() / CELL);
        follow(pcx, pcy);
        float t = now();
        boolean regional = RegionView.active();
        // the strongest precipitation figure the storm reports
        float storm = Math.max(Storm.precip,
                Math.max(Storm.rain + Storm.snow, Math.max(Storm.vpRain, Storm.vpSnow)));
        float prSum = Storm.snow + Storm.rain;
        // Below 0.02 total, the snow/rain split is unreliable, so air temperature decides: under
        // 0.5 counts as all snow.
        float snowFrac = prSum > 0.02f ? Storm.snow / prSum
                : (field.temperature < 0.5f ? 1f : 0f);
        float sun = field.daylight * (1f - field.cloud);

        for (int n = 0; n < PER_FRAME; n++) {
            int idx = cursor;
            // 4096 cells at 512 per frame is a full sweep every 8 frames, so each cell's dt is
            // about 8 frame times.
            cursor = (cursor + 1) % (N * N);
            float here = storm;
            if (regional) {   // per-cell precipitation from the region view
                // Sampled at the cell centre: column c is at world (ox + c + 0.5) * 100.
                here = clamp01(RegionView.precipAt((ox + idx % N + 0.5f) * CELL, (oy + idx / N + 0.5f) * CELL));
            }
            stepCell(idx, t, field.hours, here, snowFrac, storm, field.temperature, sun,
                    field.windIntensity, field.humidity);
            // track the sweep's maxima
            float cov = Math.min(1f, snow[idx]);
            float floodV = Storm.puddlesFor(water[idx]);
            if (cov > sMaxCover) sMaxCover = cov;
            if (floodV > sMaxPuddles) sMaxPuddles = floodV;
            if (wet[idx] > sMaxWet) sMaxWet = wet[idx];
            // cursor wraps to 0 right after cell 4095, so the maxima are published once per sweep
            // and then restarted.
            if (cursor == 0) {   // full sweep done - publish the maxima
                maxCover = sMaxCover; maxPuddles = sMaxPuddles; maxWet = sMaxWet;
                sMaxCover = sMaxPuddles = sMaxWet = 0f; version++;
            }
        }

        // the player's own cell answers immediately, every frame
        int me = index(pcx, pcy);
        if (me >= 0) {
            // The sweep's result for the player's cell is overwritten here every frame by the
            // global state.
            snow[me] = Storm.snowAmount();
            water[me] = Storm.waterAmount();
            wet[me] = Storm.wetness;
            if (!Float.isNaN(Storm.groundTemp)) ground[me] = Storm.groundTemp;
            precip[me] = storm;
        }
        near(pcx, pcy);
        live = true;
    }

    static void stepCell(int idx, float t, double hour, float cellPrecip, float snowFrac, float gridMax,
                          float airTemp, float sun, float wind, float humidity) {
        // Capped at 5 s so a cell left unstepped for a long time (a pause) does not jump. Negative
        // gaps count as zero.
        float dt = Math.min(5f, t - lastT[idx]);
        if (dt < 0) dt = 0;
        double hr = hour - lastH[idx];
        // Game-hour steps outside (0, 2) count as none. A time skip or a rewind then changes
        // neither wetness nor ground temperature.
        float dh = hr > 0 && hr < 2 ? (float) hr : 0f;
        lastT[idx] = t; lastH[idx] = hour;
        precip[idx] = cellPrecip;
        // Also returns on NaN. The timestamps and precipitation were already updated above.
        if (!(dt > 0)) return;

        // deterministic per-cell variation
        int wcx = ox + idx % N, wcy = oy + idx / N;
        // Keyed on world cell coordinates, so a cell keeps its factor when the grid shifts. For a
        // hash in 0..1 the factor is 0.85..1.15.
        float jitter = 0.85f + 0.3f * Storm.hash(wcx * 7919 + wcy * 104729, 41);
        float snowRate = snowFrac * cellPrecip;            // snow-fraction share of THIS cell's own rate
        float rainRate = (1f - snowFrac) * cellPrecip;
        // This cell's rate relative to the grid's strongest, floored at 0.05 to avoid dividing by
        // zero and capped at 1.5.
        float intensity = Storm.blizzardSevere * Math.min(1.5f, cellPrecip / Math.max(gridMax, 0.05f));

        float sn = snow[idx];
        // Snow settles only above a 0.02 rate and below 1.5 air temperature.
        if (snowRate > 0.02f && airTemp < 1.5f) {
            sn += dt * Storm.accumulation(snowRate, Math.min(1f, intensity), airTemp, ground[idx]) * jitter;
        }
        // melt of the fallen snow; half the melt joins the standing water
        float melt = Storm.melt(airTemp, ground[idx], sun, rainRate);
        // Melt can never take more snow than is lying.
        float melted = Math.min(sn, dt * melt);
        sn -= melted;
        float wa = water[idx] + dt * Storm.waterGain(rainRate) * jitter + melted * 0.5f;
        wa -= dt * Storm.waterLoss(wa, rainRate, airTemp, ground[idx], sun, wind, humidity);
        float we = wet[idx];
        if (rainRate > 0.02f) we += dh * 6f * (float) Math.pow(rainRate, 0.7);
        else {
            float rate = (0.08f + 0.02f * Math.max(airTemp, 0f) + 0.25f * sun + 0.1f * wind)
                    * (1f - 0.5f * humidity);
            if (airTemp < 0f) rate *= 0.2f;   // slower drying below freezing
            we -= dh * rate;
        }
        // Standing water over 0.05 forces wetness to at least 0.6 + water, capped at 1.
        if (wa > 0.05f) we = Math.max(we, Math.min(1f, 0.6f + wa));
        ground[idx] = Storm.groundStep(ground[idx],
                airTemp + 4f * sun,
                dh * (1f + 6f * snowRate));
        // These ranges (snow 0..4, water 0..3, wet 0..1) are the scales that save() and the
        // texture divide by.
        snow[idx] = Math.max(0f, Math.min(4f, sn));
        water[idx] = Math.max(0f, Math.min(3f, wa));
        wet[idx] = clamp01(we);
    }

    // =========================================================================
    // following & seeding

    static void follow(int pcx, int pcy) {
        // snap the origin to STEP_CELLS so recentering happens in coarse steps, not every cell walked
        int nox = Math.floorDiv(pcx - N / 2, STEP_CELLS) * STEP_CELLS;
        int noy = Math.floorDiv(pcy - N / 2, STEP_CELLS) * STEP_CELLS;
        // Hysteresis: recentre only once the player is more than 16 cells (N/4) from the centre on
        // an axis.
        if (ox != Integer.MIN_VALUE && Math.abs(pcx - (ox + N / 2)) <= N / 4 && Math.abs(pcy - (oy + N / 2)) <= N / 4)
            return;
        if (ox == nox && oy == noy) return;

        // copy the overlap, seed the newly entered cells
        float[][] arrays = {snow, water, wet, ground, precip, lastT};
        // Snapshots are needed because an in-place shift would overwrite source cells before they
        // are read.
        float[][] old = new float[arrays.length][];
        for (int i = 0; i < arrays.length; i++) old[i] = arrays[i].clone();
        double[] oldH = lastH.clone();

        // If the origin moves +8 in x, new column x reads old column x + 8, and columns 56..63 are
        // seeded. These overflow when ox is the sentinel, but hadOld keeps them unused.
        int shiftX = nox - ox, shiftY = noy - oy;
        boolean hadOld = ox != Integer.MIN_VALUE;
        float t = now();
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++) {
                int idx = y * N + x;
                int sx = x + shiftX, sy = y + shiftY;
                if (hadOld && sx >= 0 && sy >= 0 && sx < N && sy < N) {
                    int oidx = sy * N + sx;
                    for (int i = 0; i < arrays.length; i++) arrays[i][idx] = old[i][oidx];
                    lastH[idx] = oldH[oidx];
                } else {
                    seed(idx, nox + x, noy + y, t);
                }
            }
        // The origin is assigned only after every cell is rewritten.
        ox = nox; oy = noy;
        // Any version change makes bind() re-upload the texture.
        version++;
    }

    private static void seed(int idx, int cx, int cy, float t) {
        // the area state at this world position
        float[] area = Sync.areaAt((cx + 0.5f) * CELL, (cy + 0.5f) * CELL);
        if (area != null) {
            snow[idx] = area[0]; water[idx] = area[1]; wet[idx] = area[2];
        } else {
            // no area state: fall back to the current global values
            snow[idx] = Storm.snowAmount();
            water[idx] = Storm.waterAmount();
            wet[idx] = Storm.wetness;
        }
        // When there is no ground temperature, the air temperature is used.
        ground[idx] = Float.isNaN(Storm.groundTemp) ? Storm.temperature : Storm.groundTemp;
        precip[idx] = 0f;
        // Timestamps start now, so a seeded cell's first step does not integrate time that never
        // passed for it.
        lastT[idx] = t;
        lastH[idx] = Footprints.hours();
    }

    private static void near(int pcx, int pcy) {
        float c = 0, f = 0, w = 0;
        // Off-grid cells in the 5x5 block are skipped. With none on the grid, all three stay 0.
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++) {
                int i = index(pcx + dx, pcy + dy);
                if (i < 0) continue;
                c = Math.max(c, Math.min(1f, snow[i]));
                f = Math.max(f, Storm.puddlesFor(water[i]));
                w = Math.max(w, wet[i]);
            }
        nearCover = c; nearPuddles = f; nearWet = w;
    }

    // =========================================================================
    // reads / writes / persistence

    /** Snow cover at a world position, 0..4. Falls back to the global scalar off-grid. */
    static float snowAt(float wx, float wy) {
        if (!on()) return Storm.snowAmount();
        int i = index((int) Math.floor(wx / CELL), (int) Math.floor(wy / CELL));
        return i < 0 ? Storm.snowAmount() : snow[i];
    }

    static float waterAt(float wx, float wy) {
        if (!on()) return Storm.waterAmount();
        int i = index((int) Math.floor(wx / CELL), (int) Math.floor(wy / CELL));
        return i < 0 ? Storm.waterAmount() : water[i];
    }

    static int index(int cx, int cy) {
        int lx = cx - ox, ly = cy - oy;
        // -1 when there is no grid or the cell is outside it.
        if (ox == Integer.MIN_VALUE || lx < 0 || ly < 0 || lx >= N || ly >= N) return -1;
        return ly * N + lx;
    }

    /** Loaded-chunk correction: match the area average to truth, keep the local shape. */
    static void areaCorrect(float wx, float wy, float spanWorld, float snowV, float waterV, float wetV) {
        if (ox == Integer.MIN_VALUE) return;
        // Covers the cells overlapping [wx, wx + span), clipped to the grid. With wx = 250 and
        // span = 300 that is cells 2..4 (floor 2.5 to ceil 5.5 - 1).
        int cx0 = Math.max(ox, (int) Math.floor(wx / CELL)), cy0 = Math.max(oy, (int) Math.floor(wy / CELL));
        int cx1 = Math.min(ox + N - 1, (int) Math.ceil((wx + spanWorld) / CELL) - 1);
        int cy1 = Math.min(oy + N - 1, (int) Math.ceil((wy + spanWorld) / CELL) - 1);
        if (cx1 < cx0 || cy1 < cy0) return;
        double sd = 0, wd = 0, xd = 0; int n = 0;
        for (int y = cy0; y <= cy1; y++)
            for (int x = cx0; x <= cx1; x++) {
                int i = index(x, y);
                if (i < 0) continue;
                sd += snow[i]; wd += water[i]; xd += wet[i]; n++;
            }
        if (n == 0) return;
        // One offset per channel moves the mean to the loaded value and keeps the cell
        // differences. Clamping below can leave the mean short.
        float ds = snowV - (float) (sd / n), dw = waterV - (float) (wd / n), dx = wetV - (float) (xd / n);
        for (int y = cy0; y <= cy1; y++)
            for (int x = cx0; x <= cx1; x++) {
                int i = index(x, y);
                if (i < 0) continue;
                snow[i] = Math.max(0, Math.min(4, snow[i] + ds));
                water[i] = Math.max(0, Math.min(3, water[i] + dw));
                wet[i] = clamp01(wet[i] + dx);
            }
        corrections++;
        version++;
    }

    /** Fills one channel (0 snow, otherwise water) across the whole grid; water fills also wet it. */
    static void setAll(int channel, float v) {
        Arrays.fill(channel == 0 ? snow : water, v);
        // Only channel 1 also wets the ground, and only above 0.05.
        if (channel == 1 && v > 0.05f) Arrays.fill(wet, 1f);
        version++;
    }

    // ---- save: four 8-bit channels per cell, two hex chars each ---------------

    static String save() {
        // Empty when there is no grid yet.
        if (ox == Integer.MIN_VALUE) return "";
        // 4096 cells x 8 hex chars, plus room for the origin header.
        StringBuilder sb = new StringBuilder(N * N * 8 + 32);
        sb.append(ox).append(',').append(oy).append(';');
        for (int i = 0; i < N * N; i++) {
            // Each channel is scaled to 0..1 and stored in 8 bits. Snow steps are 4/255 and water
            // 3/255. Ground temperature steps are 63.75/255 = 0.25 C, so -30 maps to 0 and 33.75
            // to 255.
            hex(sb, snow[i] / 4f);
            hex(sb, water[i] / 3f);
            hex(sb, wet[i]);
            // ground temp, -30..33.75 C mapped over 8 bits. The precip channel is not persisted.
            hex(sb, (Math.max(-30f, Math.min(33.75f, ground[i])) + 30f) / 63.75f);
        }
        return sb.toString();
    }

    static boolean load(String data) {
        if (data == null) return false;
        int semi = data.indexOf(';'), comma = data.indexOf(',');
        if (semi < 0 || comma < 0 || comma > semi) return false;
        // The length must be exact: header + 4096 x 8 = header + 32768 chars.
        if (data.length() != semi + 1 + N * N * 8) return false;   // 4 channels x 2 hex chars
        // Everything is parsed into temporaries first. A malformed string returns false with the
        // grid untouched.
        try {
            int nox = Integer.parseInt(data.substring(0, comma));
            int noy = Integer.parseInt(data.substring(comma + 1, semi));
            float[] ns = new float[N * N], nw = new float[N * N], nx = new float[N * N], ng = new float[N * N];
            int p = semi + 1;
            for (int i = 0; i < N * N; i++, p += 8) {
                ns[i] = unhex(data, p) * 4f;
                nw[i] = unhex(data, p + 2) * 3f;
                nx[i] = unhex(data, p + 4);
                ng[i] = unhex(data, p + 6) * 63.75f - 30f;
            }
            float t = now(); double h = Footprints.hours();
            System.arraycopy(ns, 0, snow, 0, N * N);
            System.arraycopy(nw, 0, water, 0, N * N);
            System.arraycopy(nx, 0, wet, 0, N * N);
            System.arraycopy(ng, 0, ground, 0, N * N);
            // Timestamps are reset so the first steps do not integrate the time spent unloaded.
            // Precipitation is not saved, so it starts at 0.
            Arrays.fill(lastT, t); Arrays.fill(lastH, h); Arrays.fill(precip, 0f);
            ox = nox; oy = noy;
            // raise the global scalars to the loaded cell under the player
            try {
                // The global values are only raised here, never lowered.
                IsoPlayer pl = IsoPlayer.players[0];
                int i = pl == null ? -1 : index((int) Math.floor(pl.getX() / CELL),
                        (int) Math.floor(pl.getY() / CELL));
                if (i >= 0) {
                    Storm.pendingCover = Math.max(Storm.snowAmount(), snow[i]);
                    Storm.pendingWater = Math.max(Storm.waterAmount(), water[i]);
                    Storm.wetness = Math.max(Storm.wetness, wet[i]);
                }
            } catch (Throwable ignored) {}
            loaded++;
            version++;
            return true;
        } catch (RuntimeException e) { return false; }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static void hex(StringBuilder sb, float v) {
        // Rounds to 0..255. The high nibble comes first.
        int b = Math.round(clamp01(v) * 255f);
        sb.append(HEX[b >> 4]).append(HEX[b & 15]);
    }

    private static float unhex(String s, int at) {
        // Inverse of hex(): two hex chars to 0..1.
        return Integer.parseInt(s.substring(at, at + 2), 16) / 255f;
    }

    // =========================================================================
    // GPU texture: RGBA8 N x N - R snow cover, G standing water, B wet, A precipitation now.

    private static int tex;
    private static int uploaded = -1;
    private static ByteBuffer upload;
    private static boolean failed;
    /** Window origin the shader offsets by = ox * CELL (world units). */
    public static volatile float winX, winY, winOn;

    static boolean bind() {
        // Cleared first, so every false return leaves the shader's window off.
        winOn = 0f;
        if (failed || !on() || ox == Integer.MIN_VALUE) return false;
        // The caller's active texture unit is restored in finally, even on failure.
        int prevUnit = GL33.glGetInteger(GL33.GL_ACTIVE_TEXTURE);
        try {
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
            // Created once. The storage is allocated empty and filled by glTexSubImage2D.
            if (tex == 0) {
                tex = GL33.glGenTextures();
                upload = BufferUtils.createByteBuffer(N * N * 4);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
                GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, N, N, 0, GL33.GL_RGBA,
                        GL33.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
            }
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
            // no sampler object on this unit, so the texture's own parameters apply
            GL33.glBindSampler(UNIT, 0);
            // Version is read once. A bump during the upload is picked up on the next call.
            int v = version;
            if (v != uploaded) {
                uploaded = v;
                upload.clear();
                float wx0 = ox * CELL, wy0 = oy * CELL;
                for (int i = 0; i < N * N; i++) {
                    byte s = byte8(snow[i] / 4f);
                    byte wa = byte8(water[i] / 3f);
                    byte wt = byte8(wet[i]);
                    byte pr = byte8(precip[i]);
                    upload.put(s).put(wa).put(wt).put(pr);
                }
                upload.flip();
                // upload from client memory with tight rows, restoring the unpack state afterwards
                int prevPbo = GL33.glGetInteger(GL33.GL_PIXEL_UNPACK_BUFFER_BINDING);
                int prevAlign = GL33.glGetInteger(GL33.GL_UNPACK_ALIGNMENT);
                // With an unpack buffer bound, the last argument would be read as an offset into
                // it rather than as client memory.
                GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, 0);
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1);
                GL33.glTexSubImage2D(GL33.GL_TEXTURE_2D, 0, 0, 0, N, N,
                        GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, upload);
                GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, prevPbo);
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, prevAlign);
                winX = wx0; winY = wy0;
            }
            winOn = 1f;
            return true;
        } catch (Throwable t) {
            // This latches: bind() is not retried for the rest of the session.
            failed = true;
            Log.error("ground map (switched off for this session; "
                    + "the ground is drawn from the state where you stand)", t);
            return false;
        } finally {
            GL33.glActiveTexture(prevUnit);
        }
    }

    private static byte byte8(float v) { return (byte) Math.round(clamp01(v) * 255f); }

    // =========================================================================
    // shader library - "<P>Ground" sampler and the conversion the consumers need.

    static String glsl(String P) {
        // GroundWin.z must be 1 / (N * CELL) = 1/6400. The shader undoes the upload's /4 and /3
        // scaling.
        return String.join("\n",
            "uniform sampler2D " + P + "Ground;      // 3.14: the ground's state around you (GroundGrid)",
            "uniform vec4 " + P + "GroundWin;        // corner (world squares), 1 / span, on",
            "// snow (cover units 0..4), standing water (0..3), wetness, precipitation now, at a world position",
            "vec4 " + P + "GroundAt(vec2 world) {",
            "  vec4 g = texture(" + P + "Ground, (world - " + P + "GroundWin.xy) * " + P + "GroundWin.z);",
            "  return vec4(g.r * 4.0, g.g * 3.0, g.b, g.a);",
            "}");
    }

    // =========================================================================

    static float now() { return (System.nanoTime() - T0) * 1e-9f; }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    static void reset() {
        // Back to the no-grid state. The version bump makes bind() upload fresh on the next grid.
        ox = Integer.MIN_VALUE; cursor = 0;
        nearCover = nearPuddles = nearWet = 0f;
        maxCover = maxPuddles = maxWet = 0f;
        sMaxCover = sMaxPuddles = sMaxWet = 0f;
        live = false;
        version++;
    }

    private GroundGrid() {}
}
