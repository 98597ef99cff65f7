/*
 * Scans a 64-by-64 window of ground-level squares around the first player for sides where an open
 * (outside, roofless) square meets a blocked neighbour (wall) or where an enclosed square opens
 * unblocked onto an open one (entry), eight rows per tick. A finished scan is turned by buildBed
 * into a 256-by-256 field shaped by the wind. Both results are copied into published buffers under
 * the lock on ready, and the version is bumped. texture() and bedTexture() compare that version
 * with the last one they uploaded and push new data into lazily created GL textures; winX/winY and
 * bedWinX/bedWinY hold the window origin of what was uploaded. Any exception or error during GL
 * work sets failed, which switches both textures off for the session.
 */
package vptw;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;

/**
 * Marks outdoor walls and openings that catch wind-blown snow.
 *
 * The scan is chunked: each tick covers a few rows of the window around the
 * player, and a finished scan is turned into a drift bed texture.
 */
final class SnowDrifts {
    /**
     * Window width in squares; scan holds four bytes per square, one per side.
     */
    static final int SIZE = 64;
    /**
     * The window origin snaps to multiples of this, so small player moves do not restart the scan.
     */
    static final int STEP = 8;

    /**
     * Edge marks as signed bytes; uploaded as unsigned texels they read 255 for a wall, 128 for an
     * entry and 0 for nothing.
     */
    static final byte WALL = -1;
    static final byte ENTRY = -128;

    static final float EVERY = 2.0F;
    /**
     * Scan in progress, four side bytes per square in DX/DY order; copied to ready only when
     * complete.
     */
    private static final byte[] scan = new byte[SIZE * SIZE * 4];
    private static final byte[] ready = new byte[SIZE * SIZE * 4];

    static final int BED = 4;
    static final int BS = SIZE * BED;
    /**
     * 1 for open squares; refilled with 1 at scan start, so squares with no grid square stay open.
     */
    private static final byte[] openCells = new byte[SIZE * SIZE];
    /**
     * Published bed texels, copied together with ready under the same lock.
     */
    private static final byte[] bedReady = new byte[BS * BS * 4];
    /**
     * Integer.MIN_VALUE means nothing is published: both texture getters return 0, and tick never
     * matches it, so a new scan starts.
     */
    private static volatile int readyX = Integer.MIN_VALUE;
    private static volatile int readyY;
    /**
     * Incremented on each publish and on reset; uploaders compare it with uploaded and
     * bedUploaded.
     */
    private static volatile int version;
    private static long lastScan;
    private static int scanX = Integer.MIN_VALUE;
    private static int scanY;
    public static volatile int walls;
    public static volatile int entries;
    private static int tex;
    private static int uploaded = -1;
    private static ByteBuffer upload;
    static float winX;
    static float winY;
    private static boolean failed;
    /**
     * Rows scanned per tick, so a full window takes 64/8 = 8 ticks.
     */
    static final int ROWS = 8;
    /**
     * Next row to scan, or -1 when no scan is in progress.
     */
    private static int row = -1;
    /**
     * Counts for the scan in progress; copied to walls and entries only when it finishes.
     */
    private static int countW;
    private static int countE;
    private static int bedTex;

    static void tick() {
        // Does nothing unless drifts are on with some snow cover, or water is on with wetness or
        // rain; a skipped tick leaves any partial scan in place.
        if (!(Settings.snowDrifts && Storm.snowCover >= 0.02F
                || Settings.water && (Storm.wetness > 0.05F || Storm.rain > 0.05F)))
            return;
        IsoPlayer p = IsoPlayer.players[0];
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (p == null || cell == null)
            return;
        // Window origin snapped to STEP and centred near the player: x 100.3 gives floor(12.54) =
        // 12, then 96 - 32 + 4 = 68, so the window spans 68..131.
        int x = (int) Math.floor(p.getX() / STEP) * STEP - SIZE / 2 + STEP / 2;
        int y = (int) Math.floor(p.getY() / STEP) * STEP - SIZE / 2 + STEP / 2;
        long t = System.nanoTime();
        if (row < 0) {
            // While idle with an unchanged window, rescans at most every 2 seconds of nanoTime.
            if (x == readyX && y == readyY && t - lastScan < 2_000_000_000L)
                return;
            row = 0;
            scanX = x;
            scanY = y;
            countW = 0;
            countE = 0;
            // Squares never reached keep no mark in scan and stay open in openCells.
            Arrays.fill(scan, (byte) 0);
            Arrays.fill(openCells, (byte) 1);
        } else if (x != scanX || y != scanY) { row = -1; return; }

        int to = Math.min(SIZE, row + ROWS);
        for (int gy = row; gy < to; gy++) for (int gx = 0; gx < SIZE; gx++) {
            IsoGridSquare a = cell.getGridSquare(scanX + gx, scanY + gy, 0);
            if (a == null)
                continue;
            boolean ao = open(a);
            openCells[gy * SIZE + gx] = (byte) (ao ? 1 : 0);
            int base = (gy * SIZE + gx) * 4;
            for (int d = 0; d < 4; d++) {
                // The lookup uses world coordinates, so neighbours just outside the window are
                // still checked for border squares.
                IsoGridSquare b = cell.getGridSquare(scanX + gx + DX[d], scanY + gy + DY[d], 0);
                if (b == null)
                    continue;
                boolean bo = open(b);
                // A side between two enclosed squares can be neither a wall nor an entry.
                if (!ao && !bo)
                    continue;
                // An open square blocked from b gives WALL; an enclosed square with an open,
                // unblocked b gives ENTRY; an open square with an unblocked b gives 0.
                byte v = mark(ao, bo, a.isBlockedTo(b));
                scan[base + d] = v;
                if (v == WALL)
                    countW++;
                else if (v == ENTRY)
                    countE++;
            }
        }

        row = to;
        // The result is built and published only once row reaches 64.
        if (row < SIZE)
            return;
        row = -1;
        lastScan = t;
        // Keeps the wind direction but rescales its length to Storm.smooth(0.5, 6, wl); the max
        // guards the division, and zero wind stays a zero vector.
        float wl = (float) Math.hypot(Storm.windX, Storm.windZ);
        float target = Storm.smooth(0.5F, 6.0F, wl);
        float scale = target / Math.max(wl, 0.0001F);
        // The wind is negated before buildBed weights each side by how it faces that vector.
        byte[] bed = buildBed(scan, openCells, -Storm.windX * scale, -Storm.windZ * scale);
        // Both buffers, the origin and the version change together under the lock the texture
        // getters also take, so an upload never mixes two scans.
        synchronized (ready) {
            System.arraycopy(bed, 0, bedReady, 0, bed.length);
            System.arraycopy(scan, 0, ready, 0, scan.length);
            readyX = scanX;
            readyY = scanY;
            version++;
        }
        walls = countW;
        entries = countE;
    }

    /**
     * Builds a BS-by-BS RGBA field with 4 sub-cells per square. R is the distance to the nearest
     * wall side divided by 2 squares, G is the facing of that wall, B is the distance to the
     * nearest entry side in the same square divided by 2, and A is 255 for open squares. Distances
     * start at 2, which encodes as 255, so sub-cells with no side in reach read as far away.
     */
    static byte[] buildBed(byte[] scan, byte[] open, float wx, float wy) {
        float[] wall = new float[BS * BS];
        float[] entry = new float[BS * BS];
        float[] dir = new float[BS * BS];
        Arrays.fill(wall, 2F);
        Arrays.fill(entry, 2F);
        Arrays.fill(dir, 0.5F);
        for (int gy = 0; gy < SIZE; gy++)
            for (int gx = 0; gx < SIZE; gx++)
                for (int d = 0; d < 4; d++) {
                    byte v = scan[(gy * SIZE + gx) * 4 + d];
                    if (v == 0)
                        continue;
                    boolean wallEdge = v == WALL;
                    // Endpoints of the shared side in square units: d 0 lies on x = gx, d 1 on x =
                    // gx+1, d 2 on y = gy and d 3 on y = gy+1, each one square long.
                    float ax = d == 1 ? gx + 1 : gx;
                    float ay = d == 3 ? gy + 1 : gy;
                    float bx = d == 0 ? gx : gx + 1;
                    float by = d == 2 ? gy : gy + 1;
                    // Maps the negated dot of the wind with the side's direction from [-1,1] to
                    // [0,1]: with wind (-1,0), the d 1 side gives 1, the d 0 side gives 0, and a
                    // perpendicular side gives 0.5.
                    float c = 0.5F + 0.5F * Math.max(-1F, Math.min(1F, -(wx * DX[d] + wy * DY[d])));
                    // Walls reach two squares around their own square.
                    int pad = wallEdge ? 2 : 0;
                    // Sub-cell bounds of the reached squares are clamped to the texture, so walls
                    // near the window border are cut off there.
                    int minX = Math.max(0, (gx - pad) * BED);
                    int maxX = Math.min(BS - 1, (gx + 1 + pad) * BED - 1);
                    int minY = Math.max(0, (gy - pad) * BED);
                    int maxY = Math.min(BS - 1, (gy + 1 + pad) * BED - 1);
                    for (int by2 = minY; by2 <= maxY; by2++)
                        for (int bx2 = minX; bx2 <= maxX; bx2++) {
                            // Sub-cell centre in square units; sub-cell 5 lies at 1.375.
                            float px = (bx2 + 0.5F) / BED;
                            float py = (by2 + 0.5F) / BED;
                            int i = by2 * BS + bx2;
                            // Entries only affect sub-cells of their own square.
                            if (!wallEdge && (bx2 / BED != gx || by2 / BED != gy))
                                continue;
                            float distance = segment(px, py, ax, ay, bx, by);
                            if (wallEdge) {
                                // The nearest wall sets both the distance and the facing, so G
                                // follows the closest wall.
                                if (distance < wall[i]) {
                                    wall[i] = distance;
                                    dir[i] = c;
                                }
                            } else if (distance < entry[i])
                                entry[i] = distance;
                        }
                }
        byte[] out = new byte[BS * BS * 4];
        for (int y = 0; y < BS; y++) for (int x = 0; x < BS; x++) {
            int i = y * BS + x;
            int o = i * 4;
            // Halving maps 0..2 squares to 0..1; a sub-cell 0.125 squares from a side stores
            // round(0.0625*255) = 16.
            out[o] = b8(wall[i] / 2F);
            out[o + 1] = b8(dir[i]);
            out[o + 2] = b8(entry[i] / 2F);
            // A is per square, so all 4-by-4 sub-cells of one square share it.
            out[o + 3] = open[(y / BED) * SIZE + x / BED] != 0 ? (byte) 255 : 0;
        }
        return out;
    }

    /**
     * Projects the point onto segment a-b and clamps t to [0,1], so points past an end measure to
     * that end; a zero-length segment measures to a.
     */
    static float segment(float x, float y, float ax, float ay, float bx, float by) {
        float vx = bx - ax, vy = by - ay, wx = x - ax, wy = y - ay;
        float l2 = vx * vx + vy * vy;
        float t = l2 > 0F ? Math.max(0F, Math.min(1F, (wx * vx + wy * vy) / l2)) : 0F;
        wx -= vx * t;
        wy -= vy * t;
        return (float) Math.sqrt(wx * wx + wy * wy);
    }

    /**
     * Clamps to [0,1] and scales to 0..255; results above 127 wrap negative in the byte but upload
     * as the unsigned value.
     */
    private static byte b8(float v) {
        return (byte) Math.round(Math.max(0F, Math.min(1F, v)) * 255F);
    }

    private static int bedUploaded = -1;
    private static ByteBuffer bedUpload;
    static float bedWinX;
    static float bedWinY;

    static int bedTexture() {
        // Returns 0 before any GL object is made while nothing is published.
        if (failed || readyX == Integer.MIN_VALUE)
            return 0;
        try {
            // Created once as a linear-filtered, edge-clamped RGBA8 texture with storage but no
            // data; the upload below fills it.
            if (bedTex == 0) {
                bedTex = GL33.glGenTextures();
                bedUpload = BufferUtils.createByteBuffer(BS * BS * 4);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, bedTex);
                GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, BS, BS, 0,
                        GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
            }
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, bedTex);
            // Uploads only after a newer publish or reset, copying the bed and origin from one
            // locked snapshot.
            if (bedUploaded != version) {
                synchronized (ready) {
                    bedUpload.clear();
                    bedUpload.put(bedReady).flip();
                    bedUploaded = version;
                    bedWinX = readyX;
                    bedWinY = readyY;
                }
                // Saves the unpack buffer binding and alignment, uploads from client memory with
                // byte alignment, then restores both.
                int pbo = GL33.glGetInteger(GL33.GL_PIXEL_UNPACK_BUFFER_BINDING);
                int align = GL33.glGetInteger(GL33.GL_UNPACK_ALIGNMENT);
                GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, 0);
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1);
                GL33.glTexSubImage2D(GL33.GL_TEXTURE_2D, 0, 0, 0, BS, BS,
                        GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, bedUpload);
                GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, pbo);
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, align);
            }
            return bedTex;
        } catch (Throwable e) {
            // Sets the flag shared with texture(), so both getters return 0 from now on and the
            // error is logged once.
            failed = true;
            Log.error("snow drifts (switched off for this session)", e);
            return 0;
        }
    }

    /**
     * Neighbour offsets per side index d: 0 is -x, 1 is +x, 2 is -y, 3 is +y; scan and buildBed
     * both rely on this order.
     */
    static final int[] DX = { -1, 1, 0, 0 };
    static final int[] DY = { 0, 0, -1, 1 };

    static boolean open(IsoGridSquare square) {
        // Squares under a roof count as enclosed even if they are outside.
        return square.isOutside() && !square.haveRoof;
    }

    static byte mark(boolean first, boolean second, boolean blocked) {
        if (first)
            return blocked ? WALL : 0;
        return second && !blocked ? ENTRY : 0;
    }

    /**
     * Returns the 64-by-64 edge-mark texture, nearest-filtered so each texel holds exactly one
     * square's four side marks, or 0 when switched off, failed or unpublished.
     */
    static int texture() {
        if (failed || (!Settings.snowDrifts && !Settings.water))
            return 0;
        try {
            if (tex == 0) {
                tex = GL33.glGenTextures();
                upload = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
                GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, SIZE, SIZE, 0,
                        GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
                GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
            }
            // The texture object exists by now, but it is neither bound nor filled until a scan is
            // published.
            if (readyX == Integer.MIN_VALUE)
                return 0;
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
            if (uploaded != version) {
                synchronized (ready) {
                    upload.clear();
                    upload.put(ready).flip();
                    winX = readyX;
                    winY = readyY;
                    uploaded = version;
                }
                // Upload from client memory with no unpack buffer bound and
                // byte alignment, then restore the previous unpack state.
                int pbo = GL33.glGetInteger(GL33.GL_PIXEL_UNPACK_BUFFER_BINDING);
                int align = GL33.glGetInteger(GL33.GL_UNPACK_ALIGNMENT);
                GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, 0);
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 1);
                GL33.glTexSubImage2D(GL33.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                        GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, upload);
                GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, pbo);
                GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, align);
            }
            return tex;
        } catch (Throwable e) {
            failed = true;
            Log.error("snow drifts (switched off for this session)", e);
            return 0;
        }
    }

    /**
     * Drops the published window so both getters return 0, and abandons any scan in progress; the
     * next tick starts fresh because readyX no longer matches.
     */
    static void reset() {
        synchronized (ready) {
            readyX = Integer.MIN_VALUE;
            version++;
        }
        scanX = Integer.MIN_VALUE;
        row = -1;
        entries = 0;
        walls = 0;
    }

    private SnowDrifts() {
    }
}
