/*
 * Keeps the last eight lightning events in a ring, each with map position, height, world and cloud
 * amplitude, start time and seed, and turns them into scene lighting every frame. thunderEvent
 * feeds game strikes with amplitude set by distance to the first player, tick adds cloud flashes
 * drawn from half-second slots of Sync.seconds(), and heatFlash adds cloud-only glows. tick
 * evaluates each event's envelope, writes the strongest world flash to worldFlash and the
 * strongest cloud flash into the SceneData lightning fields and ShaderApi, tints zenith and fog,
 * and lets a recent near strike take over the sun for shadows. daylight is called separately and
 * brightens sky and daylight by worldFlash. Cloud flashes draw from slotRand and take a slot-based
 * seed, so the same slot draws the same numbers.
 */
package vptw;

import java.util.ArrayList;

import viewpoint.render.SceneData;

import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;

/** Bounded, reproducible lightning event queue. */
public final class Strikes {
    /**
     * Distance tiers in map units from the first player: under NEAR is tier 0, under MEDIUM tier
     * 1, otherwise tier 2.
     */
    public static final float NEAR = 400F;
    public static final float MEDIUM = 1_800F;
    private static final int KEPT = 8;
    private static final float LASTS = 1.1F;
    private static final float[] ex = new float[KEPT], ey = new float[KEPT], height = new float[KEPT], worldAmp = new float[KEPT],
            cloudAmp = new float[KEPT];
    /**
     * nanoTime start per ring slot; 0 marks a free or expired slot.
     */
    private static final long[] at = new long[KEPT];
    private static final long[] seeds = new long[KEPT];
    /**
     * Ring index of the next write; add overwrites the event there even if it is still lit.
     */
    private static int next;
    private static long rng = 0x9E37_79B9_7F4A_7C15L ^ System.nanoTime();
    /**
     * Last cloud-flash slot handled; 0 means none, which restarts at the current slot.
     */
    private static long lastSlot;
    public static volatile float worldFlash;
    public static volatile float cloudFlash;
    public static volatile int strikes, cloudFlashes;

    /** Pure per-slot random source. */
    static float slotRand(long slot, int salt) {
        // Mixes the slot into a seed for u, so a given slot and salt always give the same value in
        // [0,1).
        return u((slot * -7046029254386353131L) + 7146057691288625177L, salt);
    }

    public static volatile int lastClass = -1;
    public static volatile float lastDistance = -1F;
    private static volatile float shadowX, shadowY;
    /**
     * nanoTime of the last tier 0 strike, or 0 when there is none; sunFlash uses it for only LASTS
     * seconds.
     */
    private static volatile long shadowAt;
    public static volatile boolean shadowing;

    public static void thunderEvent(int x, int y, boolean audible, boolean lightning, boolean froze) {
        Skies.strike(x, y);
        if (!Settings.enabled)
            return;
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null)
            return;
        // Tier and statistics are recorded even when lightning is off.
        float distance = (float) Math.hypot(p.getX() - x, p.getY() - y);
        int tier = distance < NEAR ? 0 : distance < MEDIUM ? 1 : 2;
        lastDistance = distance;
        lastClass = tier;
        strikes++;
        if (!lightning || !Settings.lightning || !lightningAllowed())
            return;
        // Thunder strikes get height 900 and no cloud amplitude. Tier 1 world amplitude comes from
        // Storm.lerp(0.6, 0.15) at the fraction of the way from NEAR to MEDIUM, for example 0.5 at
        // distance 1100, and tier 2 gets 0.
        add(x, y, 900F, tier == 0 ? 1F : tier == 1 ? Storm.lerp(0.6F, 0.15F, (distance - NEAR) / (MEDIUM - NEAR)) : 0F, 0F);
        if (tier <= 1)
            Ambient.addBolt(x, y, distance);
        if (tier == 0) {
            shadowX = x;
            shadowY = y;
            shadowAt = System.nanoTime();
        }
    }

    static void tick(SceneData data, float dt) {
        boolean enabled = Settings.lightning && lightningAllowed();
        if (enabled && Settings.cloudFlashes && Storm.thunderstorm) {
            // Chance per half-second slot is 0.5*rate: 0.06 at storm 1, and 0.015 at the 0.25
            // floor.
            float rate = 0.12F * Math.max(0.25F, Storm.storm);
            long slot = (long) Math.floor(Sync.seconds() / 0.5D);
            // Restarts at the current slot on first use, when time runs backwards or after a gap
            // over KEPT slots, so one tick never replays more than KEPT slots.
            if (lastSlot == 0L || slot < lastSlot || slot - lastSlot > KEPT)
                lastSlot = slot - 1L;
            for (long s = lastSlot + 1L; s <= slot; s++) {
                if (slotRand(s, 0) < 0.5F * rate)
                    cloudFlashAt(s);
            }
            lastSlot = slot;
        } else {
            // Resetting to 0 makes the next enabled tick start at the current slot instead of
            // replaying the gap.
            lastSlot = 0L;
        }

        long now = System.nanoTime();
        float direct = 0F, internalPeak = 0F;
        int chosen = -1;
        for (int i = 0; i < KEPT; i++) {
            if (at[i] == 0L)
                continue;
            // Age in seconds; events aged LASTS (1.1 s) or more free their slot.
            float age = (now - at[i]) * 0.000000001F;
            if (age >= LASTS) {
                at[i] = 0L;
                continue;
            }
            float shape = envelope(age, seeds[i]);
            // The world flash is the brightest single event, not a sum.
            direct = Math.max(direct, shape * worldAmp[i]);
            float cloud = shape * cloudAmp[i];
            if (cloud > internalPeak) {
                internalPeak = cloud;
                chosen = i;
            }
        }
        // Events keep ageing while disabled, so they end on time, but they add no world flash.
        if (!enabled)
            direct = 0F;
        worldFlash = direct * Settings.lightningBrightness;
        // The chosen cloud flash replaces data.lightning only when brighter; its map x/y become
        // scene x/z relative to the negated origin, with its height as y.
        if (chosen >= 0 && enabled && internalPeak > data.lightning) {
            float originX = (float) -data.originX, originZ = (float) -data.originZ;
            data.lightning = internalPeak;
            data.lightningX = -(ex[chosen] - originX);
            data.lightningZ = -(ey[chosen] - originZ);
            data.lightningY = height[chosen];
        }
        // cloudFlash and the shader position mirror data.lightning whether or not a flash replaced
        // it.
        cloudFlash = data.lightning;
        ShaderApi.LightningPos.x = data.lightningX;
        ShaderApi.LightningPos.y = data.lightningY;
        ShaderApi.LightningPos.z = data.lightningZ;
        sunFlash(data, worldFlash);
        if (worldFlash > 1e-3F) {
            data.zenithR += 0.30F * worldFlash;
            data.zenithG += 0.32F * worldFlash;
            data.zenithB += 0.40F * worldFlash;
            data.fogR += 0.22F * worldFlash;
            data.fogG += 0.24F * worldFlash;
            data.fogB += 0.30F * worldFlash;
        }
    }

    private static void sunFlash(SceneData data, float direct) {
        shadowing = false;
        // Requires a tier 0 strike within LASTS seconds and a world flash of at least 0.04.
        if (!Settings.lightningShadows || direct < 0.04F || shadowAt == 0L)
            return;
        if ((System.nanoTime() - shadowAt) * 0.000000001F > LASTS)
            return;
        float flash = Math.min(2F, 1.7F * direct);
        // Overrides the sun only when the flash clearly beats it: with sunStrength 0.3 the flash
        // must exceed 0.41.
        if (flash < data.sunStrength * 1.2F + 0.05F)
            return;
        float dx = (float) -data.originX - shadowX, dz = (float) -data.originZ - shadowY;
        float distance = (float) Math.hypot(dx, dz);
        // Elevation is at least 650 units: at distance 1000 the direction's y is 650/1192.6 ≈
        // 0.545.
        float elevation = Math.max(distance * 0.36F, 650F);
        float length = (float) Math.sqrt(distance * distance + elevation * elevation);
        data.sunX = dx / length;
        data.sunY = elevation / length;
        data.sunZ = dz / length;
        // Colour moves toward cool white by the flash's share; flash 1.7 over sunStrength 0.3
        // gives 0.85.
        float blend = flash / (flash + Math.max(data.sunStrength, 0.01F));
        data.sunR = lerp(data.sunR, 0.82F, blend);
        data.sunG = lerp(data.sunG, 0.88F, blend);
        data.sunB = lerp(data.sunB, 1F, blend);
        data.sunStrength = flash;
        shadowing = true;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // Applies profile and sky daylight plus the lightning flash, guarded by SceneGuard.
    public static void daylight(Object sd) {
        if (!VP.daylightOk || !Settings.enabled || !Storm.active
                || Storm.failed() || !(sd instanceof SceneData data))
            return;
        // SceneGuard.check runs in finally, so it also runs on the early return below.
        SceneGuard.save(data);
        try {
            Profiles.daylight(data);
            Sky.daylight(data);
            float direct = Strikes.worldFlash;
            if (direct <= 1e-3F)
                return;
            // With worldFlash 1, skyR gains 0.85*0.86 ≈ 0.731; every channel is capped at 1.5.
            float boost = 0.85F * direct;
            data.skyR = Math.min(1.5F, data.skyR + boost * 0.86F);
            data.skyG = Math.min(1.5F, data.skyG + boost * 0.90F);
            data.skyB = Math.min(1.5F, data.skyB + boost * 1.00F);
            data.daylightR = Math.min(1.5F, data.daylightR + boost * 0.55F);
            data.daylightG = Math.min(1.5F, data.daylightG + boost * 0.58F);
            data.daylightB = Math.min(1.5F, data.daylightB + boost * 0.65F);
        } finally {
            SceneGuard.check(data);
        }
    }

    private static void cloudFlashAt(long slot) {
        int salt = 1;
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null)
            return;
        float playerX = p.getX(), playerY = p.getY(), targetX, targetY;
        ThunderStorm storm = ClimateManager.getInstance().getThunderStorm();
        ArrayList<?> clouds = storm == null ? null : storm.getClouds();
        ThunderStorm.ThunderCloud cloud = null;
        if (clouds != null) {
            // Reservoir pick: the k-th running cloud replaces the choice when draw*k < 1, a chance
            // of 1/k, so each running cloud is equally likely.
            int valid = 0;
            for (int i = 0; i < clouds.size(); i++) {
                ThunderStorm.ThunderCloud candidate = (ThunderStorm.ThunderCloud) clouds.get(i);
                if (candidate == null || !candidate.isRunning())
                    continue;
                float draw = slotRand(slot, salt++);
                if (draw * ++valid < 1F)
                    cloud = candidate;
            }
        }
        if (cloud != null) {
            float angle = slotRand(slot, 20) * 6.2831855F;
            // The square root of a uniform draw spreads points evenly over a disc of at least 200
            // units around the cloud.
            float radius = (float) Math.sqrt(slotRand(slot, 21)) * Math.max(200F, cloud.getRadius());
            targetX = cloud.getCurrentX() + (float) Math.cos(angle) * radius;
            targetY = cloud.getCurrentY() + (float) Math.sin(angle) * radius;
        } else {
            float angle = slotRand(slot, 20) * 6.2831855F;
            // With no running cloud, the flash lands 1500 to 6500 units from the player.
            float radius = 1500F + 5000F * slotRand(slot, 21);
            targetX = playerX + (float) Math.cos(angle) * radius;
            targetY = playerY + (float) Math.sin(angle) * radius;
        }
        float distance = (float) Math.hypot(targetX - playerX, targetY - playerY);
        // Flashes closer than 600 are pushed out along the same bearing to exactly 600.
        if (distance < 600F) {
            float scale = 600F / Math.max(distance, 1F);
            targetX = playerX + (targetX - playerX) * scale;
            targetY = playerY + (targetY - playerY) * scale;
            distance = 600F;
        }
        // Only flashes under 1500 light the world, fading linearly; at 600 the amplitude is 0.072.
        float world = distance < 1500F ? 0.12F * (1F - distance / 1500F) : 0F;
        add(targetX, targetY, 700F + 500F * slotRand(slot, 22), world, 0.35F + 0.45F * slotRand(slot, 23));
        // Replaces the time-based seed of the event just added with one derived from the slot, so
        // its envelope repeats for that slot.
        seeds[(next + KEPT - 1) % KEPT] = slot * 2685821657736338717L;
        cloudFlashes++;
        Thunder.rumble(targetX, targetY, distance, 0.35F + 0.35F * slotRand(slot, 24));
    }

    static void heatFlash(float x, float y, float strength) {
        if (!Settings.lightning || !lightningAllowed())
            return;
        // Cloud glow only, no direct world flash.
        add(x, y, 1200F, 0F, strength);
    }

    /**
     * The seed mixes position with start time, so strikes and heat flashes vary each time.
     */
    private static void add(float x, float y, float h, float world, float cloud) {
        ex[next] = x;
        ey[next] = y;
        height[next] = h;
        worldAmp[next] = world;
        cloudAmp[next] = cloud;
        at[next] = System.nanoTime();
        seeds[next] = (long) (x * 73_856_093F) ^ (long) (y * 19_349_663F) ^ at[next];
        next = (next + 1) % KEPT;
    }

    /** Pure, seeded multi-stroke envelope that fades out by LASTS. */
    static float envelope(float age, long seed) {
        if (age < 0F || age >= LASTS)
            return 0F;
        // Uses 1 to 4 strokes. Each stroke decays with a 60 ms time constant, the next starts 70
        // to 250 ms later and is weaker by a factor of 0.5 to 0.9, and strokes not yet started are
        // left out.
        int steps = 1 + (int) (u(seed, 0) * 4F);
        float at = 0F, gain = 1F, best = 0F;
        for (int i = 0; i < steps && at <= age; i++) {
            float tail = (float) Math.exp(-(age - at) / 0.060F);
            best = Math.max(best, gain * tail);
            at += 0.070F + 0.18F * u(seed, i + 1);
            gain *= 0.50F + 0.40F * u(seed, i + 11);
        }
        // The strongest stroke is scaled by a linear fade that reaches 0 at LASTS; at age 0 the
        // result is 1.
        return best * (1F - age / LASTS);
    }

    private static float u(long seed, int salt) {
        // Hashes seed and salt into a float in [0,1) from the top 24 bits.
        long x = seed * 6364136223846793005L + (salt + 1) * 1442695040888963407L;
        x = (x ^ (x >>> 33)) * -49064778989728563L;
        x ^= x >>> 33;
        return (x >>> 40) / 16_777_216F;
    }

    /**
     * Frees every event slot and drops the shadow source; the cloud-flash slot counter is kept.
     */
    static void reset() {
        for (int i = 0; i < KEPT; i++)
            at[i] = 0L;
        worldFlash = cloudFlash = 0F;
        shadowAt = 0L;
    }

    static float unit() {
        // One xorshift step, returning [0,1) from the top 24 bits; rng is seeded from nanoTime, so
        // the sequence differs between runs.
        rng ^= rng << 13;
        rng ^= rng >>> 7;
        rng ^= rng << 17;
        return (rng >>> 40) / 16_777_216F;
    }

    static boolean lightningAllowed() {
        try {
            return !Core.getInstance().getOptionDisableLightningDuringStorms();
        } catch (Throwable ignored) {
            // Any failure while reading the option allows lightning.
            return true;
        }
    }

    private Strikes() {
    }
}
