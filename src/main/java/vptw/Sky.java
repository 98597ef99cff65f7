package vptw;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.BufferUtils;

import viewpoint.platform.GlProgram;
import viewpoint.render.SceneData;

import zombie.GameTime;
import zombie.erosion.season.ErosionSeason;
import zombie.iso.IsoWorld;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;

/**
 * The night sky and what happens in it, fed to the sky SkyInject patches into Viewpoint's: the
 * towns' glow while the grid is on and the dark sky after it goes, airglow and zodiacal light,
 * the planets, a comet, the aurora, meteors from the showers, fireballs and their trains,
 * satellites, re-entries, airliners and contrails, halos, the moon in the earth's shadow, and red
 * sprites and heat lightning over storms beyond the horizon. Also the moonbow, fogbow and light
 * pillars the world details draw, and the charge in the air for St Elmo's fire.
 *
 * Chance is drawn per quarter second of the synced clock ({@link Sync#clock}), so players on one
 * server see the same sky. Directions are render directions (x west, y up, z north) unless they
 * are called equatorial. Any error switches the sky off for good; Viewpoint's own sky and the
 * rest of True Weathers continue.
 */
public final class Sky {

    // ------------------------------------------------------------------ outputs
    /** Moonbow and fogbow 0..1, drawn by AmbientDraw. */
    public static volatile float moonbow, fogbow;
    /** Light pillars over the lamps 0..1 (plate crystals in cold still air), drawn by WeatherLights. */
    public static volatile float pillars;
    /** St Elmo's fire 0..1: the charge on pointed things under a storm, for the particles. */
    public static volatile float elmo;

    private static boolean failed;

    // ------------------------------------------------------------------ moving objects
    /** As many as the shader takes. Kinds as it numbers them: 1 meteor, 2 fireball, 3 satellite,
     *  5 re-entry, 6 airliner, 7 contrail, 8 fireball train. */
    private static final int MAX = 20;
    private static final int[] kind = new int[MAX];
    private static final float[] age = new float[MAX], life = new float[MAX], peak = new float[MAX],
            width = new float[MAX], seed = new float[MAX], extra = new float[MAX];
    /** Where each one's path starts and ends. */
    private static final float[][] from = new float[MAX][3], to = new float[MAX][3];
    private static int count, drawn;
    /** How many of each kind were seen this session; 0 counts the sprites. */
    private static final int[] seen = new int[9];

    // ------------------------------------------------------------------ what the shader gets
    private static float dark, airglow, zodiacal, glow, clock, fireLight, moonLit, grid;
    /** The eased amounts behind the outputs, which read 0 while they are this small. */
    private static float moonRaw, fogRaw, pillarRaw, elmoRaw;
    private static final float[] cometHead = new float[4], cometTail = new float[4], aurora = new float[4],
            halo = new float[4], eclipse = new float[4], sprite = new float[4], heat = new float[4];
    private static final float[] city = new float[16];
    private static final double[] planets = new double[20];
    private static final FloatBuffer cityBuf = BufferUtils.createFloatBuffer(16),
            planetBuf = BufferUtils.createFloatBuffer(16), objA = BufferUtils.createFloatBuffer(MAX * 4),
            objB = BufferUtils.createFloatBuffer(MAX * 4), objC = BufferUtils.createFloatBuffer(MAX * 4);

    // ------------------------------------------------------------------ chance and timing
    /** Per second, set each frame: meteors (and all there would be in a dark sky), fireballs,
     *  satellites, re-entries, airliners, contrails, heat lightning, sprites. */
    private static float meteorRate, meteorTotal, fireRate, satRate, reentryRate, planeRate, trailRate,
            heatRate, spriteRate;
    private static final float[] showerRate = new float[SkyEphemeris.SHOWERS.length];
    private static final float[][] radiant = new float[SkyEphemeris.SHOWERS.length][3];
    private static int shower = -1;
    private static long lastSlot = -1L;
    /** Seconds since the start, for the flashes. */
    private static float time, heatAt = -10f, spriteAt = -10f;
    private static long heatSeed;
    /** The storm the flashes are over, in world squares, and its distance. */
    private static float farX, farY, farPower, farDist;
    /** Equatorial directions to render directions, row by row. */
    private static final float[] frame = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
    private static long rng;
    private static final float[] p = new float[3], q = new float[3], rad = new float[3], tmp = new float[3];
    private static final double[] pl = new double[5];
    private static final float[] shadow = new float[2];

    // ------------------------------------------------------------------ what Lua asked for
    /** Sky events asked for, {code, key}, taken on the next frame. */
    private static final ConcurrentLinkedQueue<long[]> asked = new ConcurrentLinkedQueue<>();
    private static float auroraFor, heatFor, heatBearing;
    private static volatile float elmoFor;
    private static volatile boolean falling;
    private static volatile double fallAt;
    private static volatile float fallBearing;
    private static volatile long fallSeed;
    private static volatile double cometPhase = -1.0;
    private static volatile long cometEpoch;

    /** Knox County's towns in world squares: x, y, radius of the lit area. */
    private static final float[][] TOWNS = {
        { 10750f, 9850f, 700f },   // Muldraugh
        { 11800f, 6900f, 700f },   // West Point
        { 6350f, 5350f, 500f },    // Riverside
        { 8150f, 11650f, 400f },   // Rosewood
        { 10050f, 12750f, 350f },  // March Ridge
        { 12900f, 2100f, 1600f },  // Louisville
    };

    private static final float TAU = 6.2831855f, PI = 3.1415927f;

    /**
     * Called every frame from the weather step. Works out the sky's amounts, draws this frame's
     * chances and moves the objects on.
     */
    static void tick(SceneData data, float dt) {
        if (failed) return;
        try {
            time += dt;
            clock = Sync.clock();
            GameTime t = GameTime.getInstance();
            int year = t.getYear(), month = t.getMonth(), day = t.getDay() + 1;
            double hours = t.getWorldAgeHours();
            float tod = t.getTimeOfDay();
            // Knox County keeps eastern time, summer time April to October
            double utc = tod + (month >= 3 && month <= 9 ? 4.0 : 5.0);
            double jd = SkyEphemeris.days(year, month, day, utc);
            double doy = jd - SkyEphemeris.days(year, 0, 1, 0.0) + 1.0;
            long nightKey = Math.round((hours - tod) / 24.0) + (tod >= 12f ? 1 : 0);

            float sunY = data.sunTrueY, moonY = data.skyMoonY;
            float night = Storm.clamp01(data.night);
            float deep = Storm.smooth(-0.17f, -0.31f, sunY);   // the sun 10 to 18 degrees down
            moonLit = Storm.smooth(-0.02f, 0.15f, moonY) * Storm.clamp01(data.moonFace);
            float cover = Storm.clamp01(Math.max(data.cloudCover, data.overcast));
            float px = (float) -data.originX, py = (float) -data.originZ;
            frame(data, jd);

            // ---- the night sky: the grid's glow or a pristine dark, airglow, zodiacal light, planets
            grid = ease(grid, power() ? 1f : 0f, dt, 2f);
            glow = Settings.nightSky ? towns(px, py) : 0f;
            if (!Settings.nightSky) Arrays.fill(city, 0f);
            dark = ease(dark, Settings.nightSky ? 1f - Math.min(1f, glow) : 0f, dt, 3f);
            airglow = ease(airglow, dark * deep * (0.6f + 0.4f * Strikes.slotRand(nightKey, 1)), dt, 5f);
            zodiacal = ease(zodiacal, dark * deep * (1f - 0.8f * moonLit), dt, 5f);
            for (int i = 0; i < 4; i++) {
                SkyEphemeris.planet(i, jd, pl);
                System.arraycopy(pl, 0, planets, i * 5, 5);
            }

            // ---- optics: halos in thin ice cloud, bows, pillars
            boolean optics = Settings.skyOptics;
            float thin = Storm.band(cover, 0.1f, 0.85f) * (1f - Storm.smooth(0.3f, 0.6f, data.cloudType))
                    * (1f - Storm.smooth(0.02f, 0.1f, Math.max(data.rain, data.snow)));
            long spell = (long) Math.floor(hours / 6.0);
            float crystals = optics ? thin * (0.25f + 0.75f * Strikes.slotRand(spell, 2)) : 0f;
            float sunUp = Storm.smooth(-0.02f, 0.05f, sunY);
            halo[0] = ease(halo[0], crystals * sunUp, dt, 20f);
            halo[1] = ease(halo[1], crystals * moonLit * night, dt, 20f);
            halo[2] = ease(halo[2], crystals * sunUp * (1f - Storm.smooth(0.5f, 0.85f, sunY)), dt, 20f);
            halo[3] = ease(halo[3], crystals * sunUp * 0.3f * Strikes.slotRand(nightKey, 6), dt, 20f);
            // a bow needs its light behind you under 42 degrees and open sky for it to come through
            float moonLow = Storm.smooth(0f, 0.05f, moonY) * (1f - Storm.smooth(0.55f, 0.67f, moonY));
            float open = 1f - 0.8f * Storm.smooth(0.7f, 1f, cover);
            float showers = Storm.smooth(0.03f, 0.15f, data.rain) * (1f - 0.7f * Storm.smooth(0.5f, 0.9f, data.rain));
            float bow = night * showers * moonLow * Storm.smooth(0.5f, 0.95f, data.moonFace) * open;
            moonbow = floor(moonRaw = ease(moonRaw, optics ? bow : 0f, dt, 4f));
            // a fogbow: fog thin enough for the sun, or a bright moon, to shine through
            float fog = Math.max(Storm.fogStorm, Storm.smooth(0.2f, 0.6f, data.mist))
                    * (1f - Storm.smooth(0.7f, 1f, Storm.fogStorm)) * (1f - Storm.smooth(0.02f, 0.1f, data.rain));
            float source = sunY > 0f ? sunUp * (1f - Storm.smooth(0.55f, 0.67f, sunY))
                    : night * moonLow * data.moonFace * 0.6f;
            fogbow = floor(fogRaw = ease(fogRaw, optics ? fog * source * (1f - 0.8f * cover) : 0f, dt, 6f));
            // pillars: plate crystals in cold still air, in light snow or ice fog
            float still = Storm.smooth(-4f, -12f, Storm.temperature) * (1f - Storm.smooth(0.5f, 2f, Storm.windSpeed));
            float ice = Math.max(Storm.smooth(0.01f, 0.2f, data.snow), Storm.smooth(0.7f, 0.95f, Storm.humidity));
            float plates = night * still * (0.3f + 0.7f * ice);
            pillars = floor(pillarRaw = ease(pillarRaw, optics ? plates : 0f, dt, 8f));

            // ---- events: meteors, fireballs, the aurora, the comet, the eclipse
            boolean events = Settings.skyEvents;
            float meteors = 0.012f, best = 0.012f;
            shower = -1;
            for (int i = 0; i < showerRate.length; i++) {
                Object[] s = SkyEphemeris.SHOWERS[i];
                toRender(SkyEphemeris.radec((Double) s[4], (Double) s[5]), radiant[i]);
                showerRate[i] = (float) SkyEphemeris.showerRate(i, year, doy) * Math.max(0f, radiant[i][1]);
                meteors += showerRate[i];
                if (showerRate[i] > best) {
                    best = showerRate[i];
                    shower = i;
                }
            }
            float seeing = deep * (0.4f + 0.6f * dark) * (1f - 0.5f * moonLit);
            meteorTotal = meteors;
            meteorRate = events ? meteors * seeing : 0f;
            fireRate = events ? (0.0015f + 0.01f * (meteors - 0.012f)) * deep : 0f;
            // the aurora: a night in a hundred or so this far south, or asked for
            float natural = Strikes.slotRand(nightKey, 3) < 0.008f
                    ? 0.35f + 0.65f * Strikes.slotRand(nightKey, 4) : 0f;
            float substorm = 0.55f + 0.45f * (0.5f + 0.5f * Storm.noise(clock / 90f, 31));
            float display = Math.max(natural * deep, auroraFor > 0f ? 0.9f * night : 0f) * substorm;
            aurora[0] = ease(aurora[0], events ? display : 0f, dt, 20f);
            aurora[1] = clock;
            aurora[2] = 0.55f + 0.4f * Strikes.slotRand(nightKey, 5);   // this far south mostly red
            aurora[3] = 0.3f + 0.35f * aurora[0];
            auroraFor = Math.max(0f, auroraFor - dt);
            eclipse[3] = 0f;
            if (events && SkyEphemeris.eclipseAt(year, month, day, utc, shadow)) {
                eclipse[0] = shadow[0];
                eclipse[1] = shadow[1];
                eclipse[2] = SkyEphemeris.eclipseDimming(shadow[0], shadow[1]);
                eclipse[3] = 1f;
            }
            cometHead[3] = 0f;
            if (events && cometPhase >= 0.0 && cometPhase <= 1.0) placeComet(jd);
            for (long[] e; (e = asked.poll()) != null; ) event((int) e[0], e[1]);
            if (falling && (fallAt <= 0.0 || hours >= fallAt)) {
                falling = false;
                // one that should have come down minutes ago is not shown late
                if (fallAt <= 0.0 || hours - fallAt < 0.1) fireball(fallBearing, fallSeed, true);
            }

            // ---- traffic: satellites lit by the sun after dusk, re-entries, aircraft while the world runs
            boolean traffic = Settings.skyTraffic;
            satRate = traffic ? 0.004f * Storm.smooth(-0.05f, -0.1f, sunY) * Storm.smooth(-0.6f, -0.5f, sunY) : 0f;
            reentryRate = traffic ? 2.0e-5f * night : 0f;
            planeRate = traffic ? 0.004f * grid * Storm.smooth(0.2f, 0.5f, night) : 0f;
            trailRate = traffic ? 0.005f * grid * sunUp * (1f - Storm.smooth(0.5f, 0.7f, cover)) : 0f;

            // ---- storm lights: heat lightning and sprites over storms beyond the horizon, St Elmo's fire
            boolean lights = Settings.stormLights;
            farStorm(px, py);
            if (heatFor > 0f) {
                heatFor = Math.max(0f, heatFor - dt);
                farX = px + (float) Math.sin(heatBearing) * 9000f;
                farY = py - (float) Math.cos(heatBearing) * 9000f;
                farDist = 9000f;
                farPower = Math.max(farPower, 0.8f);
            }
            heatRate = lights ? 0.25f * farPower * Storm.smooth(0.2f, 0.6f, night) : 0f;
            spriteRate = lights && farDist > 4000f
                    ? 0.016f * farPower * deep * (1f - Storm.smooth(0.4f, 0.6f, cover)) : 0f;
            float charged = elmoFor > 0f ? 1f
                    : Math.max(Storm.thunderstorm ? 0.7f * Storm.smooth(0.55f, 0.9f, Storm.storm) : 0f,
                            0.5f * Storm.smooth(0.5f, 0.9f, Storm.blizzardSevere));
            elmo = floor(elmoRaw = ease(elmoRaw, lights ? charged : 0f, dt, 2f));
            elmoFor = Math.max(0f, elmoFor - dt);

            // ---- this frame's chances, a quarter second each
            long slot = (long) (clock * 4f);
            if (lastSlot < 0L || slot < lastSlot || slot - lastSlot > 8L) lastSlot = slot - 1L;
            long hourKey = (long) Math.floor(hours) * 14_400L;
            for (long s = lastSlot + 1L; s <= slot; s++) slot(hourKey + s, px, py);
            lastSlot = slot;
            heat[3] = lights ? Strikes.envelope(time - heatAt, heatSeed) : 0f;
            sprite[3] = lights && time - spriteAt < 0.3f ? (float) Math.exp(-(time - spriteAt) / 0.05f) : 0f;

            move(dt);
            pack();
        } catch (Throwable e) {
            failed = true;
            count = drawn = 0;
            moonbow = fogbow = pillars = elmo = 0f;
            Log.error("night sky (switched off; Viewpoint's own sky and the rest of True Weathers continue)", e);
        }
    }

    /** The chances of one quarter second of the synced clock. */
    private static void slot(long key, float px, float py) {
        if (Strikes.slotRand(key, 1) < meteorRate * 0.25f) {
            // which shower it belongs to, or none
            float pick = Strikes.slotRand(key, 2) * meteorTotal;
            int which = -1;
            for (int i = 0; i < showerRate.length && which < 0; i++) {
                if (pick < showerRate[i]) which = i;
                else pick -= showerRate[i];
            }
            rng = key * 31L + 1L;
            if (which >= 0) {
                meteor(radiant[which], ((Double) SkyEphemeris.SHOWERS[which][6]).floatValue());
            } else {
                dir(rnd() * TAU, (float) Math.asin(rnd()), rad);
                meteor(rad, 11f + 61f * rnd());
            }
        }
        if (Strikes.slotRand(key, 3) < fireRate * 0.25f) fireball(0f, key * 31L + 2L, false);
        if (Strikes.slotRand(key, 4) < satRate * 0.25f) satellite(key * 31L + 3L);
        if (Strikes.slotRand(key, 5) < reentryRate * 0.25f) reentry(key * 31L + 4L);
        if (Strikes.slotRand(key, 6) < planeRate * 0.25f) airliner(key * 31L + 5L);
        if (Strikes.slotRand(key, 7) < trailRate * 0.25f) contrail(key * 31L + 6L);
        if (Strikes.slotRand(key, 8) < heatRate * 0.25f) {
            heatAt = time;
            heatSeed = key * 2685821657736338717L;
            rng = key * 31L + 7L;
            // the glow lights the storm's own clouds too
            Strikes.heatFlash(farX + (rnd() - 0.5f) * 1500f, farY + (rnd() - 0.5f) * 1500f, 0.25f + 0.35f * rnd());
            horizontal(farX - px, farY - py, heat);
        }
        if (Strikes.slotRand(key, 9) < spriteRate * 0.25f) sprite(key * 31L + 8L, farX - px, farY - py);
    }

    // ------------------------------------------------------------------ the objects

    /** A meteor leaving the radiant (a render direction) at a speed in km/s. */
    private static void meteor(float[] r, float speed) {
        dir(rnd() * TAU, 0.2f + 1.2f * rnd(), p);   // where it lights up: 11 to 80 degrees up
        float rp = dot(r, p);
        if (rp > 0.985f) return;                       // at the radiant it hardly moves
        // along the great circle away from the radiant, shorter the nearer it is
        for (int k = 0; k < 3; k++) tmp[k] = p[k] * rp - r[k];
        normalize(tmp);
        float len = (0.07f + 0.3f * rnd()) * (float) Math.sqrt(1f - rp * rp);
        for (int k = 0; k < 3; k++) q[k] = p[k] * (float) Math.cos(len) + tmp[k] * (float) Math.sin(len);
        if (q[1] < 0.02f) return;
        // most are faint: population index 2.5 down to magnitude 5
        float mag = 5f - (float) Math.log(1.0 / Math.max(1e-4f, rnd())) / 0.916f;
        float fast = Storm.clamp01((speed - 11f) / 61f);
        boolean grazer = r[1] < 0.09f;
        float lasts = (0.35f + 0.6f * rnd()) * (1.3f - 0.6f * fast) * (grazer ? 2.5f : 1f);
        add(1, lasts, p, q, 12f * (float) Math.pow(10.0, -0.4 * mag), 0.0007f, fast, grazer ? 1f : 0f);
    }

    /** A fireball coming down, toward a bearing (radians from north) when it falls. */
    private static void fireball(float bearing, long key, boolean fall) {
        rng = key;
        float b = fall ? bearing + (rnd() - 0.5f) * 0.3f : rnd() * TAU;
        float low = fall ? 0.03f : 0.08f + 0.4f * rnd();
        dir(b, low, q);
        dir(b + (rnd() - 0.5f) * 0.8f, low + 0.35f + 0.5f * rnd(), p);
        float mag = fall ? -8f - 3f * rnd() : -4f - 6f * rnd() * rnd();
        float lasts = fall ? 5f + 3f * rnd() : 3f + 4f * rnd();
        add(2, lasts, p, q, 12f * (float) Math.pow(10.0, -0.4 * mag), 0.0015f, rnd(), fall || rnd() < 0.6f ? 1f : 0f);
    }

    /** A satellite crossing in sunlight; one in ten is Mir or the Shuttle. */
    private static void satellite(long key) {
        rng = key;
        float b = rnd() * TAU;
        dir(b, 0.1f + 0.1f * rnd(), p);
        dir(b + PI + (rnd() - 0.5f) * 1.4f, 0.1f + 0.3f * rnd(), q);
        float mag = rnd() < 0.1f ? -0.5f + rnd() : 2f + 2.5f * rnd();
        add(3, 100f + 150f * rnd(), p, q, 12f * (float) Math.pow(10.0, -0.4 * mag), 0f, rnd(), 0f);
    }

    /** Something coming down from orbit: a slow train of burning pieces. */
    private static void reentry(long key) {
        rng = key;
        float b = rnd() * TAU;
        dir(b, 0.25f + 0.3f * rnd(), p);
        dir(b + (rnd() < 0.5f ? 1f : -1f) * (1.2f + rnd()), 0.2f + 0.3f * rnd(), q);
        add(5, 45f + 40f * rnd(), p, q, 40f + 60f * rnd(), 0.0015f, rnd() * 100f, 0f);
    }

    /** An airliner's lights at night. */
    private static void airliner(long key) {
        rng = key;
        float b = rnd() * TAU;
        dir(b, 0.12f + 0.3f * rnd(), p);
        dir(b + (rnd() < 0.5f ? 1f : -1f) * (0.8f + 0.8f * rnd()), 0.12f + 0.3f * rnd(), q);
        add(6, 120f + 120f * rnd(), p, q, 4f, 0f, rnd(), 0f);
    }

    /** A contrail by day; it lasts in humid air up there and is gone at once in dry. */
    private static void contrail(long key) {
        rng = key;
        float b = rnd() * TAU;
        dir(b, 0.3f + 0.8f * rnd(), p);
        dir(b + (rnd() < 0.5f ? 1f : -1f) * (1f + rnd()), 0.3f + 0.8f * rnd(), q);
        add(7, 150f + 150f * rnd(), p, q, 0.35f + 0.3f * rnd(), 0.0012f, rnd(),
                0.06f + 0.9f * Storm.smooth(0.5f, 0.9f, Storm.humidity));
    }

    /** A red sprite over the storm at (dx, dy) world squares from here. */
    private static void sprite(long key, float dx, float dy) {
        rng = key;
        float b = (float) Math.atan2(dx, -dy) + (rnd() - 0.5f) * 0.15f;
        dir(b, 0.06f + 0.06f * rnd(), p);
        System.arraycopy(p, 0, sprite, 0, 3);
        spriteAt = time;
        seen[0]++;
    }

    /** A new object, when there is room for it. */
    private static void add(int k, float lasts, float[] a, float[] b, float bright, float w, float s, float x) {
        if (count >= MAX) return;
        int i = count++;
        kind[i] = k;
        age[i] = 0f;
        life[i] = lasts;
        System.arraycopy(a, 0, from[i], 0, 3);
        System.arraycopy(b, 0, to[i], 0, 3);
        peak[i] = bright;
        width[i] = w;
        seed[i] = s;
        extra[i] = x;
        seen[k]++;
    }

    /** Ages the objects; a bright fireball leaves its train behind. */
    private static void move(float dt) {
        for (int i = 0; i < count; i++) {
            age[i] += dt;
            if (age[i] < life[i]) continue;
            boolean train = kind[i] == 2 && peak[i] > 2000f;
            float s = seed[i];
            along(i, 0.25f, p);
            along(i, 0.9f, q);
            count--;
            kind[i] = kind[count]; age[i] = age[count]; life[i] = life[count]; peak[i] = peak[count];
            width[i] = width[count]; seed[i] = seed[count]; extra[i] = extra[count];
            System.arraycopy(from[count], 0, from[i], 0, 3);
            System.arraycopy(to[count], 0, to[i], 0, 3);
            i--;
            if (train) add(8, 40f + 50f * s, p, q, 0.9f, 0.001f, s, 0f);
        }
    }

    /** Writes this frame's objects, towns and planets into the uniform buffers. */
    private static void pack() {
        objA.clear();
        objB.clear();
        objC.clear();
        int n = 0;
        float light = 0f;
        for (int i = 0; i < count; i++) {
            int k = kind[i];
            boolean traffic = k == 3 || k == 5 || k == 6 || k == 7;
            if (!(traffic ? Settings.skyTraffic : Settings.skyEvents)) continue;
            float t = Math.min(1f, age[i] / life[i]);
            float fade = Storm.smooth(0f, 0.08f, t) * (1f - Storm.smooth(0.85f, 1f, t));
            float a = t, b = t, w = peak[i], y = age[i], x = extra[i];
            switch (k) {
                case 1:   // a meteor: quick to brighten, quicker to go
                    b = Math.max(0f, t - 0.35f);
                    w *= (float) Math.sin(PI * Math.pow(t, 0.7));
                    break;
                case 2:   // a fireball: brightening, breaking up, the terminal flare
                    b = Math.max(0f, t - 0.3f);
                    float flare = (float) Math.exp(-Math.pow((t - 0.9f) / 0.04f, 2));
                    w *= (0.3f + 0.7f * Storm.smooth(0f, 0.3f, t)) * (1f + 1.5f * flare) * (1f - Storm.smooth(0.92f, 1f, t));
                    x *= Storm.smooth(0.55f, 0.95f, t);
                    light = Math.max(light, (float) (Math.log(1.0 + w / 100.0) / Math.log(2.0)));
                    break;
                case 8:   // its train: spreading as it fades over a minute or so
                    a = 1f;
                    b = 0f;
                    w *= (float) Math.pow(1f - t, 1.5);
                    break;
                case 5:
                    b = Math.max(0f, t - 0.4f);
                    w *= fade;
                    break;
                case 6:
                    b = Math.max(0f, t - 0.01f);
                    w *= fade;
                    break;
                case 7:   // the aircraft crosses, the trail stays as long as the air lets it
                    a = Math.min(1f, t / 0.7f);
                    b = Math.max(0f, a - x);
                    y = Math.min(1f, (a - b) / 0.5f);
                    w *= Storm.smooth(0f, 0.05f, t) * (1f - Storm.smooth(0.7f, 1f, t));
                    break;
                default:  // a satellite
                    w *= fade;
                    break;
            }
            along(i, a, p);
            objA.put(p[0]).put(p[1]).put(p[2]).put(w);
            along(i, b, p);
            objB.put(p[0]).put(p[1]).put(p[2]).put(k == 8 ? width[i] * (1f + 4f * t) : width[i]);
            objC.put(k).put(y).put(seed[i]).put(x);
            n++;
        }
        for (int i = n; i < MAX; i++) {
            objA.put(0f).put(-1f).put(0f).put(0f);
            objB.put(0f).put(-1f).put(0f).put(0f);
            objC.put(0f).put(0f).put(0f).put(0f);
        }
        objA.flip();
        objB.flip();
        objC.flip();
        drawn = n;
        fireLight = light;
        cityBuf.clear();
        cityBuf.put(city).flip();
        planetBuf.clear();
        for (int i = 0; i < 4; i++) {
            int o = i * 5;
            // lost in the sun's glare closer than 12 degrees
            boolean show = Settings.nightSky && planets[o + 4] > 12.0;
            planetBuf.put((float) planets[o]).put((float) planets[o + 1]).put((float) planets[o + 2])
                    .put(show ? (float) planets[o + 3] : 9f);
        }
        planetBuf.flip();
    }

    // ------------------------------------------------------------------ the parts

    /** Fills the four brightest towns' glow; returns the sum of their amounts. */
    private static float towns(float px, float py) {
        Arrays.fill(city, 0f);
        float sum = 0f;
        for (float[] town : TOWNS) {
            float dx = town[0] - px, dy = town[1] - py;
            float d = Math.max(1f, (float) Math.hypot(dx, dy)), r = town[2];
            float amount = grid * Math.min(1f, 0.9f * (float) Math.pow(r * 2.5f / Math.max(d, r), 2.0));
            if (amount < 0.005f) continue;
            sum += amount;
            // the weakest of the four kept gives way
            int at = 0;
            for (int i = 1; i < 4; i++) if (city[i * 4 + 2] < city[at * 4 + 2]) at = i;
            if (city[at * 4 + 2] >= amount) continue;
            city[at * 4] = -dx / d;
            city[at * 4 + 1] = -dy / d;
            city[at * 4 + 2] = amount;
            city[at * 4 + 3] = Math.max(0.12f, Math.min(1.4f, (float) Math.atan(r * 1.5f / d)));
        }
        return sum;
    }

    /** The comet where its phase has it: off the sun along the ecliptic, brightest at perihelion. */
    private static void placeComet(double jd) {
        rng = cometEpoch;
        float phase = (float) cometPhase;
        float side = rnd() < 0.5f ? 1f : -1f, lift = (rnd() - 0.5f) * 0.8f, curl = 0.3f + 0.6f * rnd();
        double[] s = SkyEphemeris.sun(jd);
        // the ecliptic pole in equatorial terms
        double nx = 0.0, ny = -0.3977772, nz = 0.9174821;
        double ex = ny * s[2] - nz * s[1], ey = nz * s[0] - nx * s[2], ez = nx * s[1] - ny * s[0];
        double elong = Math.toRadians(28.0 + 100.0 * Math.abs(phase - 0.5f));
        double c = Math.cos(elong), sn = Math.sin(elong) * side;
        p[0] = (float) (s[0] * c + ex * sn + nx * lift);
        p[1] = (float) (s[1] * c + ey * sn + ny * lift);
        p[2] = (float) (s[2] * c + ez * sn + nz * lift);
        normalize(p);
        float bright = 0.5f * (float) Math.pow(Math.sin(Math.PI * phase), 2.0);
        cometHead[0] = p[0];
        cometHead[1] = p[1];
        cometHead[2] = p[2];
        cometHead[3] = bright;
        cometTail[0] = 0.05f + 0.25f * bright;
        cometTail[1] = 0.08f + 0.35f * bright;
        cometTail[2] = curl;
        cometTail[3] = 0.003f + 0.004f * bright;
    }

    /** The strongest running thunder cloud beyond the ones you hear. */
    private static void farStorm(float px, float py) {
        farPower = 0f;
        farDist = 0f;
        ThunderStorm storm = ClimateManager.getInstance().getThunderStorm();
        ArrayList<?> clouds = storm == null ? null : storm.getClouds();
        if (clouds == null) return;
        for (int i = 0; i < clouds.size(); i++) {
            ThunderStorm.ThunderCloud c = (ThunderStorm.ThunderCloud) clouds.get(i);
            if (c == null || !c.isRunning()) continue;
            float d = (float) Math.hypot(c.getCurrentX() - px, c.getCurrentY() - py) - c.getRadius();
            if (d < 2500f) continue;
            float power = Math.max(0.4f, c.getStrength()) / (1f + d / 8000f);
            if (power > farPower) {
                farPower = power;
                farX = c.getCurrentX();
                farY = c.getCurrentY();
                farDist = d;
            }
        }
    }

    /**
     * The rotation from equatorial to render directions, from the celestial pole (north, raised
     * by the latitude) and the sun where Viewpoint's sky has it.
     */
    private static void frame(SceneData data, double jd) {
        float lat = 37.5f;
        ErosionSeason season = ClimateManager.getInstance().getSeason();
        if (season != null) lat = (float) season.getLat();
        double la = Math.toRadians(lat);
        double[] s = SkyEphemeris.sun(jd);
        double bl = Math.hypot(s[0], s[1]);
        float[] ae = {0f, 0f, 1f}, be = {(float) (s[0] / bl), (float) (s[1] / bl), 0f}, ce = {-be[1], be[0], 0f};
        float[] ar = {0f, (float) Math.sin(la), (float) Math.cos(la)};
        float[] br = {data.skySunX, data.skySunY, data.skySunZ};
        float sa = dot(br, ar);
        for (int k = 0; k < 3; k++) br[k] -= ar[k] * sa;
        if (!(dot(br, br) > 1e-8f)) return;
        normalize(br);
        float[] cr = {ar[1] * br[2] - ar[2] * br[1], ar[2] * br[0] - ar[0] * br[2], ar[0] * br[1] - ar[1] * br[0]};
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                frame[r * 3 + c] = ar[r] * ae[c] + br[r] * be[c] + cr[r] * ce[c];
    }

    private static void toRender(float[] e, float[] out) {
        for (int r = 0; r < 3; r++) out[r] = frame[r * 3] * e[0] + frame[r * 3 + 1] * e[1] + frame[r * 3 + 2] * e[2];
    }

    /** Whether the grid still runs; true when that cannot be read. */
    private static boolean power() {
        try {
            return IsoWorld.instance.isHydroPowerOn();
        } catch (Throwable t) {
            return true;
        }
    }

    // ------------------------------------------------------------------ small helpers

    /** A render direction from a bearing (radians clockwise from north) and an elevation. */
    private static void dir(float bearing, float elevation, float[] out) {
        float c = (float) Math.cos(elevation);
        out[0] = -c * (float) Math.sin(bearing);
        out[1] = (float) Math.sin(elevation);
        out[2] = c * (float) Math.cos(bearing);
    }

    /** A level render direction toward (dx, dy) world squares, a little above the horizon. */
    private static void horizontal(float dx, float dy, float[] out) {
        dir((float) Math.atan2(dx, -dy), 0.03f, out);
    }

    /** Object i's place at t (0 start .. 1 end) along the great circle of its path. */
    private static void along(int i, float t, float[] out) {
        float[] a = from[i], b = to[i];
        float ang = (float) Math.acos(Math.max(-1f, Math.min(1f, dot(a, b))));
        float s = (float) Math.sin(ang);
        float ka = s < 1e-5f ? 1f - t : (float) Math.sin((1f - t) * ang) / s;
        float kb = s < 1e-5f ? t : (float) Math.sin(t * ang) / s;
        for (int k = 0; k < 3; k++) out[k] = a[k] * ka + b[k] * kb;
        normalize(out);
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static void normalize(float[] v) {
        float l = (float) Math.sqrt(dot(v, v));
        if (l > 1e-8f) for (int k = 0; k < 3; k++) v[k] /= l;
    }

    private static float ease(float v, float target, float dt, float tau) {
        return dt <= 0f ? v : v + (target - v) * (1f - (float) Math.exp(-dt / tau));
    }

    /** An eased amount this small is none. */
    private static float floor(float v) {
        return v < 0.004f ? 0f : v;
    }

    /** Seeded, so one key draws the same object everywhere. */
    private static float rnd() {
        long z = rng += 0x9E37_79B9_7F4A_7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return ((z ^ (z >>> 31)) >>> 40) / 16_777_216F;
    }

    // ------------------------------------------------------------------ the scene and the shader

    /**
     * Daylight at night: the towns' glow on the cloud base, the moon's light taken by the earth's
     * shadow (the last of it copper), a fireball lighting the land. Inside the Daylight.snapshot
     * exit, after the profiles' tint.
     */
    static void daylight(SceneData data) {
        if (failed) return;
        float n = Storm.clamp01(data.night);
        float g = Settings.nightSky ? Math.min(1f, glow) * Storm.clamp01(data.cloudCover) * n : 0f;
        float e = Settings.skyEvents && eclipse[3] > 0f ? eclipse[2] * moonLit * n : 0f;
        float f = Settings.skyEvents ? 0.004f * fireLight * n : 0f;
        if (g <= 0f && e <= 0f && f <= 0f) return;
        float er = 1f - 0.75f * e, eg = 1f - 0.85f * e, eb = 1f - 0.9f * e;
        data.skyR = Math.min(1.5f, data.skyR * er + 0.030f * g + 0.85f * f);
        data.skyG = Math.min(1.5f, data.skyG * eg + 0.017f * g + 1.00f * f);
        data.skyB = Math.min(1.5f, data.skyB * eb + 0.007f * g + 0.88f * f);
        data.daylightR = Math.min(1.5f, data.daylightR * er + 0.012f * g + 0.85f * f);
        data.daylightG = Math.min(1.5f, data.daylightG * eg + 0.0075f * g + 1.00f * f);
        data.daylightB = Math.min(1.5f, data.daylightB * eb + 0.0035f * g + 0.88f * f);
    }

    /** The uniforms SkyInject's sky reads, on a program in use; all 0 draws Viewpoint's own sky. */
    static void upload(GlProgram p) {
        boolean on = !failed && Settings.enabled && Storm.active;
        if (p.has("uTWSkyA")) p.set("uTWSkyA", on ? 1f : 0f, on ? dark : 0f, on ? airglow : 0f, on ? zodiacal : 0f);
        if (p.has("uTWEclipse")) p.set("uTWEclipse", eclipse[0], eclipse[1], eclipse[2], on ? eclipse[3] : 0f);
        if (p.has("uTWObjCount")) p.setInt("uTWObjCount", on ? drawn : 0);
        if (!on) return;
        vec4s(p, "uTWCity", cityBuf);
        vec4s(p, "uTWPlanet", planetBuf);
        set(p, "uTWComet", cometHead);
        set(p, "uTWCometTail", cometTail);
        set(p, "uTWAurora", aurora);
        set(p, "uTWHalo", halo);
        set(p, "uTWSprite", sprite);
        set(p, "uTWHeat", heat);
        if (p.has("uTWSkyTime")) p.set("uTWSkyTime", clock);
        vec4s(p, "uTWObjA", objA);
        vec4s(p, "uTWObjB", objB);
        vec4s(p, "uTWObjC", objC);
    }

    private static void set(GlProgram p, String name, float[] v) {
        if (p.has(name)) p.set(name, v[0], v[1], v[2], v[3]);
    }

    private static void vec4s(GlProgram p, String name, FloatBuffer b) {
        if (p.has(name)) p.setVec4s(name, b.rewind());
    }

    // ------------------------------------------------------------------ Lua

    /**
     * {@code VTWJ.skyEvent}: something in the sky on the next frame, drawn from the world age so
     * every client that gets the same call draws the same thing. Codes: 1 meteor, 2 fireball,
     * 3 satellite, 4 an aurora for ten minutes, 5 re-entry, 6 airliner, 7 contrail, 8 red sprite,
     * 9 heat lightning for a minute.
     */
    static void force(int code, long worldAge) {
        if (asked.size() < 16) asked.add(new long[] {code, worldAge * 1_000_003L + code});
    }

    private static void event(int code, long key) {
        rng = key;
        switch (code) {
            case 1: dir(rnd() * TAU, 0.3f + 0.9f * rnd(), rad); meteor(rad, 11f + 61f * rnd()); break;
            case 2: fireball(0f, key, false); break;
            case 3: satellite(key); break;
            case 4: auroraFor = 600f; break;
            case 5: reentry(key); break;
            case 6: airliner(key); break;
            case 7: contrail(key); break;
            case 8: {
                float b = rnd() * TAU;
                sprite(key, (float) Math.sin(b), (float) -Math.cos(b));
                break;
            }
            case 9: heatFor = 60f; heatBearing = rnd() * TAU; break;
            default: Log.warnOnce("sky event " + code, "sky: there is no sky event " + code + "; ignored"); break;
        }
    }

    /**
     * {@code VTWJ.meteorite}: a fireball that comes down toward a bearing (degrees clockwise from
     * north) at a world age in hours (0 at once), drawn from a key. One due more than six game
     * minutes ago is not shown.
     */
    static void meteorite(float bearing, float worldAge, long key) {
        fallBearing = (float) Math.toRadians(bearing);
        fallAt = worldAge;
        fallSeed = key;
        falling = true;
    }

    /** {@code VTWJ.stElmo}: the air charged for St Elmo's fire for this many seconds; 0 ends it. */
    static void charge(float seconds) {
        elmoFor = Math.max(0f, Math.min(600f, seconds));
    }

    /**
     * {@code VTWJ.setComet}: a great comet at a phase of its show (0 arriving .. 0.5 perihelion ..
     * 1 gone; negative none), its place in the sky drawn from the epoch.
     */
    static void comet(double phase, long epoch) {
        cometPhase = phase;
        cometEpoch = epoch;
    }

    /** One line for {@code getState}. */
    static String summary() {
        if (failed) return "failed (Viewpoint's own sky)";
        StringBuilder up = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int o = i * 5;
            toRender(new float[] {(float) planets[o], (float) planets[o + 1], (float) planets[o + 2]}, tmp);
            if (Settings.nightSky && planets[o + 4] > 12.0 && tmp[1] > 0f)
                up.append(String.format(Locale.ROOT, " %s %.1f", SkyEphemeris.PLANETS[i], planets[o + 3]));
        }
        return String.format(Locale.ROOT, "%s, dark %.2f, glow %.2f, planets up%s, meteors %d (%s), fireballs %d, trains %d, "
                + "satellites %d, re-entries %d, airliners %d, contrails %d, sprites %d, in the sky %d, aurora %.2f, "
                + "halo %.2f, eclipse %s, comet %.2f, moonbow %.2f, fogbow %.2f, pillars %.2f, St Elmo %.2f",
                Settings.enabled && Storm.active ? "on" : "off", dark, glow, up.length() == 0 ? " none" : up, seen[1],
                shower < 0 ? "sporadic" : (String) SkyEphemeris.SHOWERS[shower][0], seen[2], seen[8], seen[3], seen[5],
                seen[6], seen[7], seen[0], drawn, aurora[0], Math.max(halo[0], halo[1]),
                eclipse[3] > 0f ? String.format(Locale.ROOT, "%.2f", eclipse[2]) : "none", cometHead[3], moonbow,
                fogbow, pillars, elmo);
    }

    /** Clears the sky: no objects, no flashes, nothing forced, no comet. */
    static void reset() {
        count = drawn = 0;
        Arrays.fill(seen, 0);
        dark = airglow = zodiacal = glow = fireLight = grid = 0f;
        moonbow = fogbow = pillars = elmo = 0f;
        moonRaw = fogRaw = pillarRaw = elmoRaw = 0f;
        Arrays.fill(aurora, 0f);
        Arrays.fill(halo, 0f);
        Arrays.fill(eclipse, 0f);
        Arrays.fill(sprite, 0f);
        Arrays.fill(heat, 0f);
        Arrays.fill(cometHead, 0f);
        auroraFor = heatFor = elmoFor = 0f;
        heatAt = spriteAt = time - 10f;
        falling = false;
        asked.clear();
        cometPhase = -1.0;
        lastSlot = -1L;
    }

    private Sky() {}
}
