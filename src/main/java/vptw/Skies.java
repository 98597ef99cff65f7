package vptw;

import java.util.ArrayList;

import viewpoint.render.SceneData;

import zombie.characters.IsoPlayer;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;
import zombie.iso.weather.WeatherPeriod;
import zombie.network.GameClient;

/**
 * Cumulonimbus "on the horizon".
 *
 * <p>How near a storm is gets read from, in order:
 *
 * <ul>
 *   <li>the weather forecast: a {@code WeatherPeriod} stage 3, 7 or 8 starting within
 *       the next three game hours;</li>
 *   <li>on a multiplayer client, recent lightning strikes more than 1500m away while
 *       it stays dry;</li>
 *   <li>the map upwind of the player;</li>
 *   <li>a debug override ({@link #force}).</li>
 * </ul>
 *
 * <p>That approach, the running thunder clouds (or, on a client, remembered strikes) and
 * any thunderstorm or blizzard in progress are written into the scene's wind column. The
 * weather itself is only read.
 */
public final class Skies {
    private Skies() {}

    /**
     * The column has N cells, each STEP metres long, and index N/2 = 48 is its centre. That makes
     * 97 × 512 m, about 49.7 km, end to end.
     */
    private static final int N = 97;
    private static final float STEP = 512.0f;

    /** How long a remembered lightning strike still counts towards an approaching storm. */
    private static final float MEMORY_SECONDS = 600.0f;
    /**
     * Strikes are kept in a ring of KEEP slots. A slot whose time is 0 is empty.
     */
    private static final int KEEP = 24;
    private static final float[] strikeX = new float[KEEP];
    private static final float[] strikeY = new float[KEEP];
    private static final long[] strikeTime = new long[KEEP];
    private static int nextStrike;
    private static boolean failed;

    /** 0..1 look ahead: 1 means the cell sits at the horizon and is writing its first line. */
    public static volatile float approach;

    /** Game hours until the forecast storm arrives, or a negative number when nothing is coming.
     *  On a multiplayer client this stays -1: there is no forecast to count down to. */
    public static volatile float hoursAhead = -1f;

    /** Cells built into the wind column this frame. */
    public static volatile int cells;

    /** Smoothed approach, so a storm drawn out of the forecast fades in instead of popping. */
    private static float smoothedApproach;

    /**
     * Once all 24 slots are used, each new strike overwrites the oldest one.
     */
    static void strike(int tx, int ty) {
        strikeX[nextStrike] = tx;
        strikeY[nextStrike] = ty;
        strikeTime[nextStrike] = System.nanoTime();
        nextStrike = (nextStrike + 1) % KEEP;
    }

    /** Debug hook: stands a cell off the "horizon" for a number of seconds. */
    static void force(float seconds) {
        // Clamped to 0..600 seconds, so a negative request just clears the override.
        forcedFor = Math.max(0.0f, Math.min(600.0f, seconds));
    }

    private static float forcedFor;
    static void tick(SceneData data, Storm.Inputs inputs, float dt) {
        // One failure switches this off for the rest of the run, because reset() does not clear
        // failed.
        if (failed) return;
        try {
            // Turning the setting off zeroes what other code reads, but the remembered strikes
            // stay.
            if (!Settings.stormSky) {
                approach = 0.0f;
                smoothedApproach = 0.0f;
                cells = 0;
                return;
            }
            IsoPlayer player = IsoPlayer.players[0];
            // The negated scene origin is the world position of the scene centre. Scene Z stands
            // for map Y, and this position is also used when there is no player.
            float originX = (float) -data.originX;
            float originZ = (float) -data.originZ;
            float playerX = player != null ? player.getX() : originX;
            float playerY = player != null ? player.getY() : originZ;

            // Unit wind direction.
            float wlen = (float) Math.hypot(data.cloudWindX, data.cloudWindZ);
            // With almost no wind, fall back to +X so there is no division by a near-zero length.
            float wx = wlen > 0.001f ? data.cloudWindX / wlen : 1.0f;
            float wz = wlen > 0.001f ? data.cloudWindZ / wlen : 0.0f;

            boolean client = isClient();

            // A forecast storm has a real arrival hour. A multiplayer client has no
            // forecast to read.
            float hoursTo = client ? -1.0f : hoursToStorm(inputs.hours);
            float thereness = 0.0f;       // how strongly the coming storm shows, 0..1
            float reach = 30.0f;          // cells from the centre of the column to the head

            if (hoursTo >= 0.0f && hoursTo < 3.0f) {
                thereness = 1.0f - Storm.smooth(2.0f, 3.0f, hoursTo);
                reach = Storm.lerp(3.0f, 44.0f, Math.min(1.0f, hoursTo / 3.0f));
            } else if (client && Math.max(data.rain, data.snow) < 0.3f && !Storm.thunderstorm) {
                // Nothing falls here, but recent lightning away from the player means a
                // storm is inbound. Its distance is the mean distance of those strikes.
                float struckDistance = 0.0f;
                int struck = 0;
                long now = System.nanoTime();
                for (int i = 0; i < KEEP; i++) {
                    if (strikeTime[i] == 0L) continue;
                    // 600 s is 6e11 ns. Older strikes stop counting towards the approach, but they
                    // are still drawn as cells for up to 900 s.
                    if (now - strikeTime[i] > (long) (MEMORY_SECONDS * 1.0e9)) continue;
                    float d = (float) Math.hypot(strikeX[i] - playerX, strikeY[i] - playerY);
                    // Only strikes more than 1500m away count.
                    if (d <= 1500.0f) continue;
                    struckDistance += d;
                    struck++;
                }
                // One strike is not enough. Each strike adds 1/6, so 3 strikes give 0.5. A mean
                // distance of 10240 m gives a reach of 20 cells, capped at 44 (22528 m).
                if (struck >= 2) {
                    float mean = struckDistance / struck;
                    thereness = Math.min(1.0f, struck / 6.0f);
                    reach = Math.min(44.0f, mean / STEP);
                }
            }
            // The map is read only when neither the forecast nor the strikes showed anything.
            if (thereness <= 0.0f) {
                // Otherwise read the map upwind of the player.
                float ahead = RegionView.upwindStorm(playerX, playerY, Math.max(data.rain, data.snow));
                if (ahead > 0.0f) {
                    thereness = 1.0f - Storm.smooth(5000.0f, 8000.0f, ahead);
                    reach = Math.min(44.0f, ahead / STEP);
                }
            }
            // The override wins over everything while it counts down. Its reach is constant until
            // the last 120 s and then moves in.
            if (forcedFor > 0.0f) {
                forcedFor -= dt;
                thereness = 1.0f;
                reach = Storm.lerp(3.0f, 40.0f, Math.min(1.0f, forcedFor / 120.0f));
            }

            // Ease the look-ahead. A storm appearing from the weather forecast must not pop.
            float k = 1.0f - (float) Math.exp(-dt / 6.0f);
            smoothedApproach += (thereness - smoothedApproach) * k;
            // Below 0.003 the value snaps to 0, so the decay ends and the column is no longer
            // repainted.
            approach = smoothedApproach < 0.003f ? 0.0f : smoothedApproach;
            hoursAhead = hoursTo;

            // ---- repaint the wind column under the horizon -------------------------
            if (approach > 0.0f) {
                // Index N/2 is the centre of the column; the head sits reach cells before it.
                int headAt = N / 2 - Math.max(1, Math.round(reach));
                // Ramp the cloud up over the few cells behind the head.
                for (int i = 0; i <= headAt; i++) {
                    float d = headAt - i;                       // cells behind the head
                    float ramp = Storm.smooth(0.0f, 3.0f, d);   // 0 at the head, 1 behind it
                    // Math.max only raises what the weather already wrote and never lowers it.
                    data.coverAlong[i] = Math.max(data.coverAlong[i], approach * (0.75f + 0.22f * ramp));
                    data.typeAlong[i] = Math.max(data.typeAlong[i], approach * (0.80f + 0.20f * ramp));
                    data.rainAlong[i] = Math.max(data.rainAlong[i], approach * 0.85f * ramp);
                }
                // A thinner anvil spreads a few cells past the head, up to the centre.
                for (int i = headAt + 1; i <= Math.min(N / 2, headAt + 3); i++) {
                    // For the three cells past the head, spread is 0.75, 0.5 and 0.25.
                    float spread = 1.0f - (i - headAt) / 4.0f;
                    data.coverAlong[i] = Math.max(data.coverAlong[i], approach * 0.70f * spread);
                    data.typeAlong[i] = Math.max(data.typeAlong[i], approach * 0.55f * spread);
                }
            }

            // ---- cells standing in the grid ----------------------------------------
            int standing = 0;
            if (client) {
                // A client has no ThunderStorm object, so remembered strikes stand in for
                // its clouds and fade out over 900 seconds.
                long now = System.nanoTime();
                for (int i = 0; i < KEEP; i++) {
                    if (strikeTime[i] == 0L) continue;
                    // Age is in seconds. A strike is drawn for 900 s, longer than the 600 s it
                    // counts towards the approach.
                    float age = (now - strikeTime[i]) * 1.0e-9f;
                    if (age > 900.0f) continue;
                    float fade = 1.0f - age / 900.0f;
                    cell(data, originX, originZ, wx, wz, strikeX[i], strikeY[i], 3500.0f, 0.8f * fade);
                    standing++;
                }
            } else {
                ThunderStorm ts = ClimateManager.getInstance().getThunderStorm();
                ArrayList<ThunderStorm.ThunderCloud> clouds = ts != null ? ts.getClouds() : null;
                if (clouds != null) {
                    for (int i = 0; i < clouds.size(); i++) {
                        ThunderStorm.ThunderCloud c = clouds.get(i);
                        if (c == null || !c.isRunning()) continue;
                        cell(data, originX, originZ, wx, wz, c.getCurrentX(), c.getCurrentY(),
                                Math.max(1500.0f, c.getRadius()), Math.max(0.4f, c.getStrength()));
                        standing++;
                    }
                }
            }
            // Counts every cell passed to cell(), including those whose weight fell outside the
            // column.
            cells = standing;

            // A thunderstorm in progress raises the whole column, sized by Storm.storm.
            float tStorm = Storm.thunderstorm ? Storm.storm : 0.0f;
            if (tStorm > 0.0f) {
                for (int i = 0; i < N; i++) {
                    data.typeAlong[i] = Math.max(data.typeAlong[i], 0.75f * Storm.smooth(0.2f, 0.7f, tStorm));
                    data.coverAlong[i] = Math.max(data.coverAlong[i], 0.85f * Storm.smooth(0.2f, 0.7f, tStorm));
                }
            }

            // A severe blizzard covers the whole column and pulls the cloud type down
            // towards a flat overcast.
            float bSevere = Storm.blizzardSevere;
            if (bSevere > 0.0f) {
                for (int i = 0; i < N; i++) {
                    data.coverAlong[i] = Math.max(data.coverAlong[i], bSevere);
                    data.typeAlong[i] = Storm.lerp(data.typeAlong[i], 0.15f, bSevere);
                }
            }

            // The overall cloud type is the strongest along the column, capped at 0.4
            // in a blizzard past half severity.
            float skyType = data.cloudType;
            // Above half severity the overall type is capped at 0.4.
            boolean live = bSevere <= 0.5f;
            // The scan starts from the existing cloudType, so without the cap it never goes down.
            for (int i = 0; i < N; i++) skyType = Math.max(skyType, data.typeAlong[i]);
            data.cloudType = live ? skyType : Math.min(skyType, 0.4f);
        } catch (Throwable t) {
            // Only approach is zeroed; cells and hoursAhead keep their last values.
            failed = true;
            approach = 0f;
            Log.error("storms on the horizon (switched off; the rest of True Weathers continues)", t);
        }
    }

    /**
     * One cumulonimbus cell written into the wind column: a bell along the wind around
     * the cell's position, fading with its distance across the wind.
     */
    static void cell(SceneData data, float originX, float originZ,
                             float wx, float wz, float cellX, float cellY,
                             float radius, float intensity) {
        // dz pairs scene Z with map Y, matching the origin in tick().
        float dx = originX - cellX;
        float dz = originZ - cellY;
        float along = dx * wx + dz * wz;          // metres from the cell to the origin, along the wind
        // Cross product with the unit wind: the distance across the wind.
        float across = Math.abs(dx * wz - dz * wx);

        // Weight falls to 1/e at radius + 6000 m across the wind. For radius 3500, that is 9500 m.
        float sideSpan = radius + 6000.0f;
        float side = (float) Math.exp(-(across * across) / (sideSpan * sideSpan));
        // along = 5120 m puts the centre at 48 + 10 = 58.
        float centre = N / 2 + along / STEP;
        float half = radius / STEP;
        // The bell spans ±1.6 half-widths, clamped to the column. A cell entirely off the column
        // gives lo > hi, and nothing is written.
        int lo = Math.max(0, (int) Math.floor(centre - half * 1.6f));
        int hi = Math.min(N - 1, (int) Math.ceil(centre + half * 1.6f));
        for (int i = lo; i <= hi; i++) {
            // half is at least 1, so a radius under 512 m does not shrink the bell below one cell.
            float offset = (i - centre) / Math.max(1.0f, half);
            float bell = (float) Math.exp(-offset * offset);
            float w = bell * side * intensity;
            if (w < 0.01f) continue;
            data.coverAlong[i] = Math.max(data.coverAlong[i], Math.min(1.0f, 1.1f * w));
            data.typeAlong[i] = Math.max(data.typeAlong[i], Math.min(1.0f, 1.2f * w));
            data.rainAlong[i] = Math.max(data.rainAlong[i], 0.9f * w);
        }
    }

    /** Game hours from "now" to the nearest storm on the weather forecast, or -1. */
    private static float hoursToStorm(double now) {
        WeatherPeriod period = ClimateManager.getInstance().getWeatherPeriod();
        if (period == null || !period.isRunning()) return -1.0f;
        ArrayList<WeatherPeriod.WeatherStage> stages = period.getWeatherStages();
        if (stages == null) return -1.0f;
        double best = -1.0;
        for (int i = 0; i < stages.size(); i++) {
            WeatherPeriod.WeatherStage s = stages.get(i);
            if (s == null) continue;
            int id = s.getStageID();
            // Only stages 3, 7 and 8 count, and only those that have not started yet.
            if (id != 3 && id != 8 && id != 7) continue;
            double start = s.getStageStart();
            if (start <= now) continue;
            if (best < 0.0 || start - now < best) best = start - now;
        }
        return (float) best;
    }

    /** Whether this process is a multiplayer client; false if that cannot be read. */
    private static boolean isClient() {
        try {
            // Any failure reading the flag is treated as not a client.
            return GameClient.client;
        } catch (Throwable t) {
            return false;
        }
    }

    static void reset() {
        approach = 0f;
        smoothedApproach = 0f;
        forcedFor = 0f;
        cells = 0;
        // Clearing the times empties the strike memory. failed and nextStrike are left as they
        // are.
        for (int i = 0; i < KEEP; i++) strikeTime[i] = 0L;
    }
}
