package vptw;

import viewpoint.render.SceneData;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.Vector2;
import zombie.iso.weather.ClimateManager;

/**
 * The small weather details around the player: drips off the eaves, ripple rings, leaves and scraps in the
 * wind, breath, splashes under your feet, snow blown off the ground and shaken off coats, steam, hailstones,
 * St Elmo's fire and lightning bolts; and the amounts the world details draw (rainbow, fog banks).
 *
 * Particles live here in world squares and metres (height = storey z × {@link #STOREY}) and are stepped once
 * per frame; the render thread takes a copy ({@link #take}, {@link #takeBolt}) for AmbientDraw.
 */
public final class Ambient {
    /** Metres per storey, the scale of Viewpoint's originY. */
    static final float STOREY = 2.4494896f;
    /** Particles as many as AmbientDraw takes; floats a particle. */
    static final int MAX = 2048, REC = 16;
    /** Bolt segments as many as AmbientDraw takes, 8 floats each. */
    static final int SEGMENTS = 192;

    // the modes the particle shader draws
    static final float STREAK = 0f, MOTE = 1f, LEAF = 2f, SCRAP = 3f, RING = 4f, HAIL = 5f, ELMO = 6f;

    // what a particle does: falls under gravity, follows the wind toward its own rise speed, flutters and
    // skips along the ground, leaves a ring where it lands, bounces once, lies where it lands, fades over its life
    private static final int FALLS = 1, DRIFTS = 2, FLUTTERS = 4, RINGS = 8, BOUNCES = 16, LIES = 32, FADES = 64;

    /** Squares scanned around the player for eaves and buildings. */
    private static final int REACH = 10;
    /**
     * The most eave drip points kept from one scan.
     */
    private static final int EMIT = 96;
    /**
     * The four neighbours, west, east, north and south; DX and DY pair by index.
     */
    private static final int[] DX = {-1, 1, 0, 0}, DY = {0, 0, -1, 1};

    // ------------------------------------------------------------------ outputs
    /** Rainbow and ground fog banks 0..1, drawn by AmbientDraw. */
    public static volatile float rainbow, fogBank;
    /** How far the fog banks have drifted with the wind, world squares (kept bounded). */
    public static volatile float bankDriftX, bankDriftY;
    /** The ground under the player, metres on originY's scale. */
    public static volatile float groundH;
    /** Built-up share around the player 0..1 (scraps rather than leaves). */
    public static volatile float urban;
    /** Snow blown off the ground 0..1. */
    public static volatile float driftAmount;
    /** Eaves dripping around the player, from the last scan. */
    public static volatile int emitters;
    /** Particles drawn last frame (AmbientDraw writes it). */
    public static volatile int drawnCount;
    /** Flash of the current bolt (decaying), and bolts made this session. */
    public static volatile float boltBright;
    public static volatile int boltCount;
    /** Seconds of rainbow forced by {@code VTWJ.forceRainbow}; true while it runs. */
    static volatile float forcedRainbow;
    public static volatile boolean rainbowForced;

    // ------------------------------------------------------------------ particles
    private static final float[] p = new float[MAX * REC];
    /**
     * Per-particle values beside the 16-float record, one slot each and in the same order as p;
     * any array added here must also be moved in kill and set in add.
     */
    private static final float[] age = new float[MAX], life = new float[MAX], spin = new float[MAX],
            grow = new float[MAX], alpha = new float[MAX], floor = new float[MAX], follow = new float[MAX],
            rise = new float[MAX];
    private static final int[] flags = new int[MAX];
    private static int count;

    // the published copy shared with the render thread
    private static final Object lock = new Object();
    private static final float[] out = new float[MAX * REC];
    private static int outCount;

    // ------------------------------------------------------------------ bolts
    private static final Object boltLock = new Object();
    private static final float[] bolt = new float[SEGMENTS * 8];
    /**
     * The random walk has one more point than segments, hence SEGMENTS + 1.
     */
    private static final float[] wx = new float[SEGMENTS + 1], wy = new float[SEGMENTS + 1], wh = new float[SEGMENTS + 1];
    private static int boltN;
    /**
     * boltAt is in System.nanoTime units.
     */
    private static long boltAt, boltSeed;
    private static float boltAmp;
    /** Bolts last this long (Strikes' envelope is over by then). */
    private static final float BOLT_LASTS = 1.1f;

    // ------------------------------------------------------------------ state
    private static final float[] ex = new float[EMIT], ey = new float[EMIT], eh = new float[EMIT];
    private static final boolean[] alongY = new boolean[EMIT];
    private static int emitN;
    private static float scanIn;
    private static int groundZ;
    private static float rainbowRaw, bankRaw;
    /**
     * One countdown per player slot, indexed like IsoPlayer.players; that array must not be longer
     * than this one.
     */
    private static final float[] breathIn = new float[4];
    private static float stepDist;
    private static boolean leftFoot;
    private static final Vector2 facing = new Vector2();
    private static float lightR, lightG, lightB;
    private static boolean failed;

    /** Steps the particles and amounts; once a frame from Storm.step. */
    static void tick(SceneData data, float dt) {
        // After a failure the details stay off; reset does not clear this flag.
        if (failed) return;
        try {
            light(data);
            amounts(data, dt);
            IsoPlayer pl = IsoPlayer.players[0];
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (pl != null && cell != null) {
                ground(pl, cell);
                scanIn -= dt;
                if (scanIn <= 0f) {
                    scanIn = 2f;
                    scan(cell, (int) Math.floor(pl.getX()), (int) Math.floor(pl.getY()));
                }
            }
            // With dt 0 particles freeze, yet the copy is still published and the bolt still lit.
            if (dt > 0f) {
                step(dt);
                if (pl != null && cell != null) spawn(data, pl, cell, dt);
            }
            boltLight();
            publish();
        } catch (Throwable t) {
            // Clearing both published copies means the render thread draws nothing from now on.
            failed = true;
            count = 0;
            synchronized (lock) {
                outCount = 0;
            }
            synchronized (boltLock) {
                boltN = 0;
            }
            boltBright = rainbow = fogBank = 0f;
            Log.error("ambient details (switched off; the rest of True Weathers continues)", t);
        }
    }

    /** The light a particle is seen in: the air's colour plus some sun (the flash is already in the fog). */
    private static void light(SceneData data) {
        float sun = Math.max(0f, data.sunStrength) * 0.3f;
        lightR = finite(data.fogR * 0.9f + data.sunR * sun);
        lightG = finite(data.fogG * 0.9f + data.sunG * sun);
        lightB = finite(data.fogB * 0.9f + data.sunB * sun);
    }

    /** Rainbow, fog banks and their drift, blowing snow. */
    private static void amounts(SceneData data, float dt) {
        Storm.Inputs in = Storm.inputs();
        // Smoothing toward the target with a 5 s time constant. Example: dt 1/60 gives k ≈ 0.0033;
        // paused frames change nothing.
        float k = dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / 5f);

        // a rainbow: a low sun shining while a shower falls, or just after it has passed
        float sunLow = Storm.smooth(0f, 0.08f, data.sunSine) * (1f - Storm.smooth(0.55f, 0.67f, data.sunSine));
        float sunOut = Storm.smooth(0.15f, 0.5f, data.sunStrength) * (1f - Storm.smooth(0.6f, 0.95f, Storm.cloud));
        // The shower term peaks in light to moderate rain. Once rain stops it decays from 0.8 with
        // sinceRain: at sinceRain 0.25 it is about 0.29.
        float shower = Math.max(Storm.smooth(0.01f, 0.15f, Storm.rain) * (1f - Storm.smooth(0.5f, 0.9f, Storm.rain)),
                Storm.rain <= 0.01f ? 0.8f * (float) Math.exp(-Storm.sinceRain / 0.25f) : 0f);
        float bow = Settings.rainbows ? sunLow * sunOut * shower : 0f;
        boolean forced = forcedRainbow > 0f;
        if (forced) {
            forcedRainbow = Math.max(0f, forcedRainbow - dt);
            bow = 1f;
        }
        rainbowForced = forced;
        // A forced rainbow fades in over a 1.5 s constant rather than 5 s; a paused frame still
        // uses k, which is 0.
        rainbowRaw += (bow - rainbowRaw) * (forced && dt > 0f ? 1f - (float) Math.exp(-dt / 1.5f) : k);
        // Tiny values snap to 0 so the drawing can skip the rainbow outright.
        rainbow = rainbowRaw < 0.003f ? 0f : rainbowRaw;

        // ground fog: calm humid nights into the morning over wet ground, or the game's patchy fog
        float t = in.timeOfDay < 12f ? in.timeOfDay + 24f : in.timeOfDay;
        float nightFog = Storm.smooth(19f, 23f, t) * (1f - Storm.smooth(31f, 34.5f, t))
                * Storm.smooth(0.65f, 0.92f, Storm.humidity) * (1f - Storm.smooth(1.5f, 4.5f, Storm.windSpeed))
                * (0.5f + 0.5f * (1f - Storm.cloud)) * (0.6f + 0.4f * Math.max(Storm.wetness, Storm.puddleCover))
                * (1f - Storm.smooth(0.05f, 0.3f, Storm.rain));
        float patchy = 0.8f * Storm.smooth(0.25f, 0.6f, in.fog) * (1f - Storm.fogStorm);
        float bank = Settings.fogBanks ? Math.max(nightFog, patchy) : 0f;
        bankRaw += (bank - bankRaw) * (dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / 20f));
        fogBank = bankRaw < 0.004f ? 0f : bankRaw;
        // the banks drift slower than the wind; unseen, a long drift starts over, and it never runs off
        float dx = bankDriftX - Storm.windX * 0.6f * dt, dy = bankDriftY - Storm.windZ * 0.6f * dt;
        // Only while the banks are unseen may a drift beyond 2048 squares start over, so no jump
        // is visible.
        if (fogBank <= 0f && Math.abs(dx) + Math.abs(dy) > 2048f) dx = dy = 0f;
        // Wraps by 16384 past ±8192, so the value stays bounded. Example: 8200 becomes -8184.
        bankDriftX = Math.abs(dx) > 8192f ? dx - Math.signum(dx) * 16384f : dx;
        bankDriftY = Math.abs(dy) > 8192f ? dy - Math.signum(dy) * 16384f : dy;

        // dry snow lifted off the ground by a strong wind
        float cover = Math.max(Storm.snowCover, GroundGrid.on() ? Math.min(1f, GroundGrid.nearCover) : 0f);
        driftAmount = cover * Storm.smooth(3f, 8f, Storm.windSpeed) * (1f - Storm.smooth(-3f, 0.5f, Storm.temperature))
                * (1f - Storm.snowMelting);
    }

    /** The ground under the player: the floor they stand on under the open sky (a roof, a balcony), else the street. */
    private static void ground(IsoPlayer pl, IsoCell cell) {
        int z = (int) Math.floor(pl.getZ());
        IsoGridSquare sq = z > 0 ? cell.getGridSquare((int) Math.floor(pl.getX()), (int) Math.floor(pl.getY()), z) : null;
        // On the street storey z is always 0; an upper floor counts only when it is open to the
        // sky.
        groundZ = sq != null && open(sq) ? z : 0;
        groundH = groundZ * STOREY;
    }

    /**
     * Finds the eaves around the player (an open square beside a covered one drips from the covered one's
     * roof edge) and how built-up the area is.
     */
    private static void scan(IsoCell cell, int px, int py) {
        // A 21 × 21 block on the storey the player stands on.
        int n = 0, built = 0, seen = 0, z = groundZ;
        for (int dy = -REACH; dy <= REACH; dy++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                IsoGridSquare s = cell.getGridSquare(px + dx, py + dy, z);
                if (s == null) continue;
                seen++;
                if (!open(s)) {
                    built++;
                    continue;
                }
                // Stops at EMIT; squares scanned later add no eaves.
                for (int d = 0; d < 4 && n < EMIT; d++) {
                    IsoGridSquare c = cell.getGridSquare(px + dx + DX[d], py + dy + DY[d], z);
                    if (c == null || open(c)) continue;
                    int top = z;
                    // Climbs at most three storeys while the square above the covered one is
                    // indoors; the drip starts at the roof above the last one. Example: z 0 with
                    // two indoor storeys above gives eh = 3 × STOREY ≈ 7.35 m.
                    while (top < z + 3) {
                        IsoGridSquare up = cell.getGridSquare(px + dx + DX[d], py + dy + DY[d], top + 1);
                        if (up == null || up.isOutside()) break;
                        top++;
                    }
                    // 0.4 toward the covered neighbour, just short of the shared edge at 0.5.
                    ex[n] = px + dx + 0.5f + DX[d] * 0.4f;
                    ey[n] = py + dy + 0.5f + DY[d] * 0.4f;
                    eh[n] = (top + 1) * STOREY;
                    // With an east or west neighbour, the edge runs along y, so drips spread in y.
                    alongY[n] = DX[d] != 0;
                    n++;
                }
            }
        }
        emitN = n;
        emitters = n;
        // Built-up ramps from 5% to 45% covered squares; with nothing loaded it is 0.
        urban = seen == 0 ? 0f : Storm.smooth(0.05f, 0.45f, built / (float) seen);
    }

    private static boolean open(IsoGridSquare s) {
        return s.isOutside() && !s.haveRoof;
    }

    // ------------------------------------------------------------------ stepping

    /** Moves, lands and retires the particles. */
    private static void step(float dt) {
        float windX = -Storm.windX, windY = -Storm.windZ;
        float gusty = Storm.smooth(2.5f, 7.5f, Storm.windSpeed) * (0.7f + 0.6f * Storm.gust);
        // i advances only when the particle is kept: kill moves the last particle into slot i, so
        // that slot must be examined again this frame.
        for (int i = 0; i < count;) {
            age[i] += dt;
            if (age[i] >= life[i]) {
                kill(i);
                continue;
            }
            // Record layout: 0-2 position (squares, squares, metres), 3 size, 4-6 velocity, 7
            // stretch, 8-10 albedo, 11 alpha, 12 mode, 13 angle, 14 a random 0..1 of its own, 15
            // life fraction (set on publish).
            int b = i * REC, f = flags[i];
            if ((f & FALLS) != 0) p[b + 6] -= 9.81f * dt;
            if ((f & DRIFTS) != 0) {
                // Approaches the wind at a rate of 1.6 a second. Example: dt 1/60 gives k ≈ 0.026.
                float k = 1f - (float) Math.exp(-dt * 1.6f), up = rise[i];
                if ((f & FLUTTERS) != 0) {
                    // p[b + 14] gives each particle its own flutter frequency and phase.
                    up += 1.4f * gusty * (float) Math.sin(age[i] * (2.2f + 3f * p[b + 14]) + p[b + 14] * 40f);
                }
                p[b + 4] += (windX * follow[i] - p[b + 4]) * k;
                p[b + 5] += (windY * follow[i] - p[b + 5]) * k;
                p[b + 6] += (up - p[b + 6]) * k;
            }
            p[b] += p[b + 4] * dt;
            p[b + 1] += p[b + 5] * dt;
            p[b + 2] += p[b + 6] * dt;
            // Size stays above 0.001.
            p[b + 3] = Math.max(0.001f, p[b + 3] + grow[i] * dt);
            p[b + 13] += spin[i] * dt;
            // Landing is tested only while moving down; land returns false after a kill, and then
            // i must not advance.
            if (p[b + 2] <= floor[i] && p[b + 6] < 0f && !land(i, b, f, gusty)) continue;
            i++;
        }
    }

    /** A particle reaching the ground; false when it is gone. */
    private static boolean land(int i, int b, int f, float gusty) {
        if ((f & FLUTTERS) != 0) {
            // leaves and scraps skip along the ground, lifted again by the gusts
            p[b + 2] = floor[i];
            // Lifted again at 0.4 m/s up to 1.6 in full gusts.
            p[b + 6] = 0.4f + 1.2f * Strikes.unit() * gusty;
            return true;
        }
        if ((f & BOUNCES) != 0) {
            p[b + 2] = floor[i];
            // A bounce keeps 22% of the fall speed, upward. BOUNCES is cleared so the next landing
            // falls through to LIES; hail carries both.
            p[b + 6] *= -0.22f;
            p[b + 4] = p[b + 4] * 0.3f + (Strikes.unit() - 0.5f) * 1.6f;
            p[b + 5] = p[b + 5] * 0.3f + (Strikes.unit() - 0.5f) * 1.6f;
            flags[i] = f & ~BOUNCES;
            return true;
        }
        if ((f & LIES) != 0) {
            // Rests just above the floor.
            p[b + 2] = floor[i] + 0.004f;
            p[b + 4] = p[b + 5] = p[b + 6] = 0f;
            spin[i] = 0f;
            // Only LIES is left: without FALLS and with zero velocity, the stone stays put and
            // never meets the landing test again.
            flags[i] = LIES;
            return true;
        }
        if ((f & RINGS) != 0 && Settings.rings) ring(p[b], p[b + 1], floor[i], 0.015f, 0.2f, 0.35f, 0.5f);
        kill(i);
        return false;
    }

    /**
     * Swap-remove: the last particle fills the hole, so particle order is not kept and every
     * parallel array must be copied here.
     */
    private static void kill(int i) {
        int last = --count;
        if (i == last) return;
        System.arraycopy(p, last * REC, p, i * REC, REC);
        age[i] = age[last];
        life[i] = life[last];
        spin[i] = spin[last];
        grow[i] = grow[last];
        alpha[i] = alpha[last];
        floor[i] = floor[last];
        follow[i] = follow[last];
        rise[i] = rise[last];
        flags[i] = flags[last];
    }

    /** Adds a particle (albedo in r, g, b); its index, or -1 when every slot is taken. */
    private static int add(float mode, float x, float y, float h, float size, float vx, float vy, float vup,
                           float stretch, float r, float g, float b, float a, float lifeSec, int flag) {
        // When full nothing is added; callers check i >= 0 before setting extra fields.
        if (count >= MAX) return -1;
        int i = count++, o = i * REC;
        p[o] = x;
        p[o + 1] = y;
        p[o + 2] = h;
        p[o + 3] = size;
        p[o + 4] = vx;
        p[o + 5] = vy;
        p[o + 6] = vup;
        p[o + 7] = stretch;
        p[o + 8] = r;
        p[o + 9] = g;
        p[o + 10] = b;
        p[o + 11] = a;
        p[o + 12] = mode;
        p[o + 13] = Strikes.unit() * 6.2831855f;
        p[o + 14] = Strikes.unit();
        p[o + 15] = 0f;
        age[i] = 0f;
        life[i] = lifeSec;
        alpha[i] = a;
        flags[i] = flag;
        spin[i] = grow[i] = follow[i] = rise[i] = 0f;
        // Defaults to the player's ground; callers spawning off a character's storey overwrite it.
        floor[i] = groundH;
        return i;
    }

    private static void ring(float x, float y, float h, float size, float growth, float a, float lifeSec) {
        int i = add(RING, x, y, h + 0.01f, size, 0f, 0f, 0f, 0f, 0.85f, 0.88f, 0.92f, a, lifeSec, FADES);
        if (i >= 0) grow[i] = growth;
    }

    // ------------------------------------------------------------------ spawning

    private static void spawn(SceneData data, IsoPlayer pl, IsoCell cell, float dt) {
        float px = pl.getX(), py = pl.getY();
        float puddle = Math.max(Storm.puddleCover, GroundGrid.on() ? GroundGrid.nearPuddles : 0f);
        float wet = Math.max(Storm.wetness, GroundGrid.on() ? GroundGrid.nearWet : 0f);
        float cover = Math.max(Storm.snowCover, GroundGrid.on() ? Math.min(1f, GroundGrid.nearCover) : 0f);
        float windX = -Storm.windX, windY = -Storm.windZ, speed = Storm.windSpeed;

        // drips off the eaves: in the rain, for a while after it, and from snow melting on the roofs
        if (Settings.drips && emitN > 0) {
            float after = Storm.rain > 0.02f ? 0f : Storm.wetness * (float) Math.exp(-Storm.sinceRain / 0.35f);
            float melt = Storm.snowCover > 0.05f ? Storm.snowMelting * Storm.clamp01(Storm.temperature / 3f) : 0f;
            float dripping = Math.max(Storm.smooth(0.02f, 0.5f, Storm.rain), Math.max(0.6f * after, 0.7f * melt));
            // At most 120 a second. Example: 50 eaves fully dripping give 40/s, 0.67 a frame at 60
            // fps.
            for (int n = due(Math.min(120f, emitN * 0.8f * dripping) * dt); n > 0; n--) {
                // The modulo keeps the index in range should the product round up to emitN.
                int e = (int) (Strikes.unit() * emitN) % emitN;
                float along = (Strikes.unit() - 0.5f) * 0.9f;
                add(STREAK, ex[e] + (alongY[e] ? 0f : along), ey[e] + (alongY[e] ? along : 0f), eh[e] - 0.05f,
                        0.0035f, 0f, 0f, -0.5f, 0.03f, 0.75f, 0.8f, 0.85f, 0.6f, 4f, FALLS | RINGS);
            }
        }

        // ripple rings where the rain lands on wet ground
        if (Settings.rings && Storm.rain > 0.03f) {
            float rate = 70f * Storm.smooth(0.03f, 0.8f, Storm.rain) * (0.35f + 0.65f * Math.max(puddle, wet));
            for (int n = due(rate * dt); n > 0; n--) {
                // The square root spreads points evenly over a disc of radius 9.
                float a = Strikes.unit() * 6.2831855f, r = 9f * (float) Math.sqrt(Strikes.unit());
                float x = px + (float) Math.cos(a) * r, y = py + (float) Math.sin(a) * r;
                if (!openAt(cell, x, y)) continue;
                ring(x, y, groundH, 0.02f, 0.22f + 0.25f * puddle, 0.45f, 0.45f + 0.35f * Strikes.unit());
            }
        }

        // leaves and scraps of paper in a strong wind, blown in from upwind; fewer when wet, none under snow
        float windy = Storm.smooth(2.5f, 7.5f, speed) * (0.7f + 0.6f * Storm.gust);
        if (Settings.debris && speed > 0.1f) {
            // Divides by speed; the guard above keeps it away from zero.
            float ux = windX / speed, uy = windY / speed;
            float rate = 6f * windy * (1f - 0.7f * Storm.smooth(0.2f, 0.7f, Storm.rain)) * (1f - Storm.smooth(0.1f, 0.5f, cover));
            for (int n = due(rate * dt); n > 0; n--) {
                float back = 8f + 5f * Strikes.unit(), side = (Strikes.unit() - 0.5f) * 20f;
                // Placed 8-13 squares upwind and up to 10 to either side, so the debris blows
                // toward the player.
                float x = px - ux * back - uy * side, y = py - uy * back + ux * side;
                if (!openAt(cell, x, y)) continue;
                float carry = 0.5f + 0.4f * Strikes.unit(), h = groundH + 0.1f + 2.4f * Strikes.unit();
                int i;
                if (Strikes.unit() < 0.25f + 0.6f * urban) {
                    boolean paper = Strikes.unit() < 0.6f;
                    i = add(SCRAP, x, y, h, 0.06f + 0.06f * Strikes.unit(), windX * carry, windY * carry, 0f, 0f,
                            paper ? 0.62f : 0.45f, paper ? 0.6f : 0.33f, paper ? 0.54f : 0.2f, 1f,
                            5f + 4f * Strikes.unit(), DRIFTS | FLUTTERS);
                    if (i >= 0) {
                        spin[i] = (Strikes.unit() - 0.5f) * 6f;
                        follow[i] = 0.9f;
                        rise[i] = -0.4f;
                    }
                } else {
                    float c = Strikes.unit();   // green, yellowing, brown
                    i = add(LEAF, x, y, h, 0.035f + 0.025f * Strikes.unit(), windX * carry, windY * carry, 0f, 0f,
                            c < 0.35f ? 0.16f : c < 0.7f ? 0.35f : 0.22f, c < 0.35f ? 0.22f : c < 0.7f ? 0.25f : 0.13f,
                            c < 0.35f ? 0.07f : c < 0.7f ? 0.08f : 0.06f, 1f, 5f + 4f * Strikes.unit(), DRIFTS | FLUTTERS);
                    if (i >= 0) {
                        spin[i] = (Strikes.unit() < 0.5f ? -1f : 1f) * (3f + 5f * Strikes.unit());
                        follow[i] = 0.8f;
                        rise[i] = -0.7f;
                    }
                }
            }
            // snow skimming the ground
            for (int n = due(220f * driftAmount * dt); n > 0; n--) {
                float back = 4f + 6f * Strikes.unit(), side = (Strikes.unit() - 0.5f) * 16f;
                float x = px - ux * back - uy * side, y = py - uy * back + ux * side;
                if (!openAt(cell, x, y)) continue;
                float lift = Strikes.unit();
                // it skips along the ground as the leaves do
                int i = add(MOTE, x, y, groundH + 0.6f * lift * lift, 0.008f + 0.01f * Strikes.unit(), windX, windY, 0f, 0f,
                        0.9f, 0.92f, 0.95f, 0.55f, 1.5f + 1.5f * Strikes.unit(), DRIFTS | FLUTTERS);
                if (i >= 0) {
                    follow[i] = 1f;
                    rise[i] = -0.3f;
                }
            }
        }

        // snow shaken off characters on the move
        try {
            PlayerSnow.shaking((c, s) -> shake(c, s, px, py, dt));
        } catch (RuntimeException ignored) {
            // the map changed under us; next frame
        }

        // hailstones around the player, bouncing once and lying a moment before they melt
        if (Storm.hail > 0.01f) {
            // Hail starts 12 m up, falling at roughly 19 m/s, so it is placed upwind by the wind's
            // carry over that time and lands near x, y; its life adds 1.2-2 s lying.
            float fall = 12f / 19f;
            for (int n = due(260f * Storm.hail * dt); n > 0; n--) {
                float a = Strikes.unit() * 6.2831855f, r = 10f * (float) Math.sqrt(Strikes.unit());
                float x = px + (float) Math.cos(a) * r, y = py + (float) Math.sin(a) * r;
                if (!openAt(cell, x, y)) continue;
                // The drift offset uses the same 0.7 of the wind as the velocity.
                add(HAIL, x - windX * 0.7f * fall, y - windY * 0.7f * fall, groundH + 12f,
                        0.003f + (0.002f + 0.004f * Storm.hail) * Strikes.unit(), windX * 0.7f, windY * 0.7f,
                        -17f - 4f * Strikes.unit(), 0f, 0.82f, 0.86f, 0.9f, 0.9f, fall + 1.2f + 0.8f * Strikes.unit(),
                        FALLS | BOUNCES | LIES);
            }
        }

        steam(data, cell, px, py, wet, speed, dt);
        feet(pl, cell, puddle, wet, cover, dt);
        for (int i = 0; i < IsoPlayer.players.length; i++) {
            IsoPlayer q = IsoPlayer.players[i];
            if (q == null || q.isDead() || q.getVehicle() != null) continue;
            breath(q, i, dt);
            elmo(q, dt);
        }
    }

    private static void shake(IsoGameCharacter c, float[] s, float px, float py, float dt) {
        float x = c.getX(), y = c.getY();
        // Characters more than 25 squares off on either axis are skipped.
        if (Math.abs(x - px) > 25f || Math.abs(y - py) > 25f) return;
        for (int n = due(40f * s[0] * Storm.smooth(2.6f, 6f, s[4]) * dt); n > 0; n--) {
            int i = add(MOTE, x + (Strikes.unit() - 0.5f) * 0.5f, y + (Strikes.unit() - 0.5f) * 0.5f,
                    c.getZ() * STOREY + 0.4f + 1.3f * Strikes.unit(), 0.01f + 0.012f * Strikes.unit(),
                    (Strikes.unit() - 0.5f) * 2f, (Strikes.unit() - 0.5f) * 2f, 0.5f + Strikes.unit(), 0f,
                    0.9f, 0.92f, 0.95f, 0.7f, 0.8f + 0.7f * Strikes.unit(), DRIFTS);
            if (i >= 0) {
                follow[i] = 0.4f;
                rise[i] = -1f;
                // Lands on the character's own storey, not on groundH.
                floor[i] = (float) Math.floor(c.getZ()) * STOREY;
            }
        }
    }

    /** Steam off soaked players in cold air or sunshine, and off wet ground warmed by the sun after rain. */
    private static void steam(SceneData data, IsoCell cell, float px, float py, float wet, float speed, float dt) {
        if (!Settings.steam) return;
        float sunny = Storm.smooth(0.4f, 1f, data.sunStrength);
        try {
            PlayerSnow.soaked((q, pct) -> {
                if (q.getVehicle() != null) return;
                float seen = Math.max(Storm.smooth(12f, 2f, Storm.temperature), 0.6f * sunny);
                // Only past 50 does anything steam; at or below it the count is 0. Example: 100
                // gives 8 a second times seen.
                for (int n = due(8f * (pct - 50) / 50f * seen * dt); n > 0; n--) {
                    int i = add(MOTE, q.getX() + (Strikes.unit() - 0.5f) * 0.4f, q.getY() + (Strikes.unit() - 0.5f) * 0.4f,
                            q.getZ() * STOREY + 0.9f + 0.7f * Strikes.unit(), 0.05f, 0f, 0f, 0.3f, 0f,
                            0.8f, 0.8f, 0.82f, 0.07f, 1.4f + 0.8f * Strikes.unit(), DRIFTS | FADES);
                    if (i >= 0) {
                        grow[i] = 0.12f;
                        follow[i] = 0.4f;
                        rise[i] = 0.35f;
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // the map changed under us; next frame
        }
        float ground = Storm.rain < 0.02f ? (float) Math.exp(-Storm.sinceRain) * Storm.smooth(0.3f, 0.7f, wet) * sunny
                * Storm.smooth(14f, 24f, Storm.temperature) * (1f - Storm.smooth(2f, 6f, speed)) : 0f;
        for (int n = due(30f * ground * dt); n > 0; n--) {
            float a = Strikes.unit() * 6.2831855f, r = 9f * (float) Math.sqrt(Strikes.unit());
            float x = px + (float) Math.cos(a) * r, y = py + (float) Math.sin(a) * r;
            if (!openAt(cell, x, y)) continue;
            int i = add(MOTE, x, y, groundH + 0.05f, 0.12f, 0f, 0f, 0.2f, 0f, 0.8f, 0.8f, 0.82f, 0.05f,
                    3f + 2f * Strikes.unit(), DRIFTS | FADES);
            if (i >= 0) {
                grow[i] = 0.25f;
                follow[i] = 0.5f;
                rise[i] = 0.25f;
            }
        }
    }

    /** Splashes and kicked-up snow at each step of the first player, outdoors. */
    private static void feet(IsoPlayer pl, IsoCell cell, float puddle, float wet, float cover, float dt) {
        float speed = Screen.moveSpeed();
        if (!Settings.footsteps || Screen.inAnyVehicle() || speed < 0.4f) {
            stepDist = 0f;
            return;
        }
        stepDist += speed * dt;
        float stride = Footprints.stride(pl);
        if (stepDist < stride) return;
        stepDist -= stride;
        // At most one step per frame; a long frame drops any backlog beyond a stride.
        if (stepDist > stride) stepDist = 0f;
        IsoGridSquare sq = pl.getCurrentSquare();
        if (sq == null || !sq.isOutside()) return;
        Vector2 f = pl.getForwardDirection(facing);
        float fx = f == null ? 0f : f.x, fy = f == null ? 0f : f.y;
        leftFoot = !leftFoot;
        float hand = leftFoot ? 1f : -1f;
        // Each step lands 0.12 to the side of the path, alternating feet.
        float x = pl.getX() - fy * 0.12f * hand, y = pl.getY() + fx * 0.12f * hand;
        float h = (float) Math.floor(pl.getZ()) * STOREY, vigour = Storm.smooth(1f, 5f, speed);
        // && binds before ||: puddles alone, or wet ground in rain.
        boolean splashes = puddle > 0.05f || wet > 0.35f && Storm.rain > 0.05f;
        if (splashes) {
            // Counts here are per step, not per second, so there is no dt.
            for (int n = due((3f + 9f * puddle) * (0.6f + 0.4f * vigour)); n > 0; n--) {
                int i = add(STREAK, x, y, h + 0.02f, 0.0025f,
                        fx * speed * 0.3f + (Strikes.unit() - 0.5f) * 1.4f, fy * speed * 0.3f + (Strikes.unit() - 0.5f) * 1.4f,
                        0.8f + 1.6f * Strikes.unit() * (0.5f + 0.5f * vigour), 0.025f, 0.75f, 0.8f, 0.85f, 0.5f, 0.9f, FALLS);
                if (i >= 0) floor[i] = h;
            }
            if (Settings.rings && puddle > 0.1f) ring(x, y, h, 0.05f, 0.5f, 0.5f, 0.7f);
        }
        if (cover > 0.15f) {
            for (int n = due(2f + 4f * cover * vigour); n > 0; n--) {
                int i = add(MOTE, x, y, h + 0.05f, 0.01f + 0.01f * Strikes.unit(),
                        fx * speed * 0.25f + (Strikes.unit() - 0.5f), fy * speed * 0.25f + (Strikes.unit() - 0.5f),
                        0.6f + 0.6f * Strikes.unit(), 0f, 0.9f, 0.92f, 0.95f, 0.6f, 1f, DRIFTS);
                if (i >= 0) {
                    follow[i] = 0.3f;
                    rise[i] = -0.8f;
                    floor[i] = h;
                }
            }
        }
    }

    /** Breath puffs in cold air, one breath every few seconds, quicker on the move. */
    private static void breath(IsoPlayer q, int slot, float dt) {
        if (!Settings.breath) return;
        breathIn[slot] -= dt;
        if (breathIn[slot] > 0f) return;
        // Slot 0 goes by Screen's move speed; other players by running or sprinting.
        boolean quick = slot == 0 ? Screen.moveSpeed() > 3f : q.isRunning() || q.isSprinting();
        // 1.8 s or 3.6 s between breaths, ±15%.
        breathIn[slot] = (quick ? 1.8f : 3.6f) * (0.85f + 0.3f * Strikes.unit());
        float t = Storm.temperature;
        try {
            // When this call throws, the storm's temperature stands.
            t = ClimateManager.getInstance().getAirTemperatureForCharacter(q);
        } catch (Throwable ignored) {
        }
        float cold = Storm.smooth(6f, -4f, t) * (0.6f + 0.4f * Storm.humidity);
        if (cold <= 0.01f) return;
        Vector2 f = q.getForwardDirection(facing);
        float fx = f == null ? 0f : f.x, fy = f == null ? 0f : f.y;
        float h = q.getZ() * STOREY + 1.6f;
        // Five puffs strung 0.03 apart along the facing.
        for (int n = 0; n < 5; n++) {
            float outSpeed = 0.5f + 0.4f * Strikes.unit();
            int i = add(MOTE, q.getX() + fx * (0.18f + 0.03f * n), q.getY() + fy * (0.18f + 0.03f * n), h,
                    0.04f, fx * outSpeed, fy * outSpeed, 0.05f + 0.1f * Strikes.unit(), 0f, 0.8f, 0.8f, 0.82f,
                    0.16f * cold, 1.1f + 0.6f * Strikes.unit(), DRIFTS | FADES);
            if (i >= 0) {
                grow[i] = 0.16f;
                follow[i] = 0.35f;
                rise[i] = 0.08f;
                floor[i] = h - 1.6f;
            }
        }
    }

    /** St Elmo's fire crackling on the heads of players out under a charged sky ({@link Sky#elmo}). */
    private static void elmo(IsoPlayer q, float dt) {
        float charge = Sky.elmo;
        if (charge <= 0.01f) return;
        IsoGridSquare sq = q.getCurrentSquare();
        if (sq == null || !open(sq)) return;
        float h = q.getZ() * STOREY + 1.8f;
        for (int n = due(30f * charge * dt); n > 0; n--) {
            int i = add(ELMO, q.getX() + (Strikes.unit() - 0.5f) * 0.16f, q.getY() + (Strikes.unit() - 0.5f) * 0.16f,
                    h + 0.1f * Strikes.unit(), 0.06f + 0.08f * Strikes.unit(), 0f, 0f, 0f, 0f, 0.55f, 0.6f, 1f,
                    charge * (0.4f + 0.6f * Strikes.unit()), 0.06f + 0.14f * Strikes.unit(), FADES);
            if (i >= 0) floor[i] = h - 1.8f;
        }
    }

    private static boolean openAt(IsoCell cell, float x, float y) {
        // Checks on groundZ, the storey the player's ground is on.
        IsoGridSquare s = cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), groundZ);
        return s != null && open(s);
    }

    /** Whole particles for an expected count, the fraction by chance. */
    private static int due(float expected) {
        // The negated test also turns NaN into nothing. Example: 2.3 gives 2, or 3 with 30%
        // chance.
        if (!(expected > 0f)) return 0;
        int n = (int) expected;
        return Strikes.unit() < expected - n ? n + 1 : n;
    }

    // ------------------------------------------------------------------ handing over

    /** Lights and fades the particles into the copy the render thread takes. */
    private static void publish() {
        synchronized (lock) {
            for (int i = 0; i < count; i++) {
                int o = i * REC;
                System.arraycopy(p, o, out, o, REC);
                // step retires a particle at age >= life, so t stays below 1.
                float t = age[i] / life[i];
                // Every particle fades in over 0.12 s.
                float in = Math.min(1f, age[i] / 0.12f);
                // Without FADES, alpha holds and then drops over the last 35% of life, at least
                // 0.1 s. Example: a 4 s drip fades over its last 1.4 s.
                float a = (flags[i] & FADES) != 0 ? alpha[i] * in * (1f - t)
                        : alpha[i] * in * Math.min(1f, (life[i] - age[i]) / Math.max(0.1f, 0.35f * life[i]));
                // St Elmo's fire gives off its own light and is not tinted by the air.
                if (p[o + 12] != ELMO) {
                    out[o + 8] = p[o + 8] * lightR;
                    out[o + 9] = p[o + 9] * lightG;
                    out[o + 10] = p[o + 10] * lightB;
                }
                out[o + 11] = a;
                out[o + 15] = t;
            }
            outCount = count;
        }
    }

    /** Copies the published particles (16 floats each) into dst and returns how many there are. */
    static int take(float[] dst) {
        synchronized (lock) {
            // dst must hold outCount × REC floats, MAX × REC at most.
            System.arraycopy(out, 0, dst, 0, outCount * REC);
            return outCount;
        }
    }

    // ------------------------------------------------------------------ bolts

    /** A strike at x, y (world squares), distance squares from the player: a bolt from the cloud base. */
    static void addBolt(float x, float y, float distance) {
        if (failed || !Settings.bolts) return;
        synchronized (boltLock) {
            // The cloud base is 850-1100 m up, its start up to 150 squares off the strike.
            float top = 850f + 250f * Strikes.unit();
            float sx = x + (Strikes.unit() - 0.5f) * 300f, sy = y + (Strikes.unit() - 0.5f) * 300f;
            int n = channel(sx, sy, top, x, y, 0f, 44, 1f, 0);
            int main = n;
            for (int branches = 3 + (int) (Strikes.unit() * 5); branches > 0; branches--) {
                // Branches start from the first 80% of the main channel; the segment index times 8
                // is where its start point lies.
                int from = (int) (Strikes.unit() * main * 0.8f) * 8;
                float bx = bolt[from], by = bolt[from + 1], bh = bolt[from + 2];
                float drop = bh * (0.2f + 0.35f * Strikes.unit()), reach = drop * (0.4f + 0.6f * Strikes.unit());
                float a = Strikes.unit() * 6.2831855f;
                int steps = 6 + (int) (Strikes.unit() * 10);
                // Main channel 44 plus at most seven branches of 15 is 149, under SEGMENTS; the
                // check still guards the array.
                if (n + steps > SEGMENTS) break;
                n = channel(bx, by, bh, bx + (float) Math.cos(a) * reach, by + (float) Math.sin(a) * reach, bh - drop,
                        steps, 0.25f + 0.3f * Strikes.unit(), n);
            }
            boltN = n;
            boltAt = System.nanoTime();
            // The seed mixes place and time, so two bolts flicker differently.
            boltSeed = (long) (x * 73_856_093f) ^ (long) (y * 19_349_663f) ^ boltAt;
            // Full flash within NEAR, then 0.8 falling to 0.3 between NEAR and MEDIUM.
            boltAmp = distance < Strikes.NEAR ? 1f
                    : Storm.lerp(0.8f, 0.3f, Storm.clamp01((distance - Strikes.NEAR) / (Strikes.MEDIUM - Strikes.NEAR)));
            boltCount++;
        }
    }

    /**
     * A jagged channel of {@code steps} segments from a to b, written from segment {@code at}: its wander is
     * a random walk pinned at both ends; branches (width below 1) taper toward their tip. Returns the end.
     */
    private static int channel(float ax, float ay, float ah, float bx, float by, float bh, int steps, float width, int at) {
        float len = (float) Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bh - ah) * (bh - ah));
        // The wander per step is 0.55 of the step length sideways, and 0.3 of that vertically.
        float jag = len / steps * 0.55f;
        wx[0] = wy[0] = wh[0] = 0f;
        for (int i = 1; i <= steps; i++) {
            wx[i] = wx[i - 1] + (Strikes.unit() - 0.5f) * 2f * jag;
            wy[i] = wy[i - 1] + (Strikes.unit() - 0.5f) * 2f * jag;
            wh[i] = wh[i - 1] + (Strikes.unit() - 0.5f) * 0.6f * jag;
        }
        for (int i = 0; i < steps; i++) {
            int o = (at + i) * 8;
            point(ax, ay, ah, bx, by, bh, i, steps, o);
            point(ax, ay, ah, bx, by, bh, i + 1, steps, o + 3);
            // Branches taper from their width to 40% of it at the tip; the main channel stays 1.
            bolt[o + 6] = width >= 1f ? 1f : width * (1f - 0.6f * i / steps);
            bolt[o + 7] = 0f;
        }
        return at + steps;
    }

    private static void point(float ax, float ay, float ah, float bx, float by, float bh, int i, int steps, int o) {
        float t = i / (float) steps;
        // Subtracting the walk's last offset scaled by t pins the wander to zero at both ends, so
        // the channel still starts at a and ends exactly at b.
        bolt[o] = ax + (bx - ax) * t + wx[i] - wx[steps] * t;
        bolt[o + 1] = ay + (by - ay) * t + wy[i] - wy[steps] * t;
        // Points never go below the ground.
        bolt[o + 2] = Math.max(0f, ah + (bh - ah) * t + wh[i] - wh[steps] * t);
    }

    /** The bolt's flicker: return strokes fading out, as the world flash does. */
    private static void boltLight() {
        synchronized (boltLock) {
            // No bolt counts as already over.
            float boltAge = boltN == 0 ? BOLT_LASTS : (System.nanoTime() - boltAt) * 1.0e-9f;
            if (boltAge >= BOLT_LASTS || !Settings.bolts) {
                boltN = 0;
                boltBright = 0f;
                return;
            }
            boltBright = Strikes.envelope(boltAge, boltSeed) * boltAmp * Settings.lightningBrightness;
        }
    }

    /** Copies the current bolt's segments (8 floats each) into dst and returns how many there are. */
    static int takeBolt(float[] dst) {
        synchronized (boltLock) {
            // dst must hold boltN × 8 floats, SEGMENTS × 8 at most.
            System.arraycopy(bolt, 0, dst, 0, boltN * 8);
            return boltN;
        }
    }

    // ------------------------------------------------------------------ housekeeping

    private static float finite(float v) {
        // NaN, infinities and negatives become 0.
        return Float.isFinite(v) && v > 0f ? v : 0f;
    }

    public static boolean failed() {
        return failed;
    }

    /**
     * Leaves failed, boltCount and leftFoot as they are.
     */
    static void reset() {
        count = 0;
        synchronized (lock) {
            outCount = 0;
        }
        synchronized (boltLock) {
            boltN = 0;
        }
        boltBright = 0f;
        emitN = 0;
        emitters = 0;
        scanIn = 0f;
        rainbow = rainbowRaw = 0f;
        fogBank = bankRaw = 0f;
        bankDriftX = bankDriftY = 0f;
        forcedRainbow = 0f;
        rainbowForced = false;
        driftAmount = 0f;
        urban = 0f;
        groundZ = 0;
        groundH = 0f;
        stepDist = 0f;
        for (int i = 0; i < breathIn.length; i++) breathIn[i] = 0f;
    }

    private Ambient() {
    }
}
