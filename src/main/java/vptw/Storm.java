package vptw;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import viewpoint.platform.Tuning;
import viewpoint.render.SceneData;

import zombie.GameTime;
import zombie.erosion.season.ErosionSeason;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.WeatherPeriod;

/**
 * The weather brain. Reads the game's weather model (intensity, wind, weather periods)
 * and smoothly drives Viewpoint's precipitation, wet ground, wind and ground snow.
 *
 * Wet ground is a single wetness (0..1) that RISES while it rains and DRIES once it
 * stops. It is tracked in world-age hours; jumps of more than two hours are not stepped.
 *
 * Public fields are updated once per Viewpoint frame.
 */
public final class Storm {

    // ------------------------------------------------------------------ outputs
    /** Precipitation 0..1 (the larger of rain and snow). */
    public static volatile float precip;
    /**
     * Viewpoint's rain and snow after this class's changes, published at the end of each step.
     */
    public static volatile float rain;
    public static volatile float snow;
    /** Smoothed storm severity 0..1 from thunder/blizzard periods, precipitation and wind. */
    public static volatile float storm;
    /** Precipitation class 0..6 (see {@link #classOf}); indexes RAIN_CLASSES / SNOW_CLASSES. */
    public static volatile float stormClass;
    /** Ground wetness 0..1 (slow). */
    public static volatile float wetness;
    /** Low-visibility mist from rain/humidity 0..1. */
    public static volatile float haze;
    public static volatile float gust;
    /** Hours since rain last fell, capped at 48. */
    public static volatile float sinceRain = 48f;
    /**
     * Final wind including veer and gusts when the wind feature is on.
     */
    public static volatile float windX, windZ, windSpeed;
    /** Live weather values copied from the inputs each step. */
    public static volatile float cloud;
    public static volatile float humidity;
    public static volatile float temperature;
    /** Viewpoint's puddle value as read at the start of the step. */
    public static volatile float puddles;
    /** Viewpoint's eye-sky value, published each frame. */
    public static volatile float eyeSky = 1f;
    /** Viewpoint's raw weather values, copied at the start of each step before any writes. */
    public static volatile float vpRain, vpSnow, vpWet, vpFogEnd, vpMist;
    public static volatile float vpWindX, vpWindZ;
    /** Live game-thunder state. */
    public static volatile boolean thunderstorm;
    public static volatile boolean active;
    /** Blizzard severity 0..1, smoothed; drives the whiteout. */
    public static volatile float blizzardSevere;
    /** Hail strength 0..1, smoothed. */
    public static volatile float hail;
    /** Dense fog 0..1 from the game's fog intensity, smoothed. */
    public static volatile float fogStorm;
    /** Far rain-sheet strength 0..1, smoothed; 0 in calm. */
    public static volatile float rainSheets;
    /** Smoothing state for fog, rain sheets, blizzard and hail. */
    private static float fogSmooth, sheetSmooth, bzSmooth, hailSmooth;
    /**
     * Seconds of forced hail remaining.
     */
    static volatile float forcedHail = 0f;

    // ----------------------------------------------------------------- ground snow
    /** Visible ground snow 0..1 = max(settled accumulation, the game's live floor). */
    public static volatile float snowCover;
    /** Snow depth 0..1 relative to {@link #DEEP}. */
    public static volatile float snowDepth;
    /** Melt intensity 0..1. */
    public static volatile float snowMelting;
    /** The game's own snow floor: 0.7×SnowFracNow, halved at 3 °C and above. */
    public static volatile float gameSnowFloor;
    /**
     * The temperature of the GROUND, relaxed toward air plus sun over ~6 h (see
     * {@link #groundStep}). Snow accumulation and melt read it. NaN means "not seeded yet".
     */
    public static volatile float groundTemp = Float.NaN;
    /** Total snow accumulated this session. */
    public static volatile float fallen;
    /** Wind vector after smoothing, before gusts and veer. */
    public static volatile float baseWindX, baseWindZ;
    /** Accumulated extra wind displacement, added to Viewpoint's carried wind. */
    private static double carryX, carryZ;

    /**
     * Snow amount 0..DEEP; only the part up to 1 shows as cover.
     */
    private static float coverAcc = 0f;
    /** Cap for the accumulated snow amount. */
    static final float DEEP = 4.0f;
    /** Time constant (hours) of the ground temperature. */
    static final float GROUND_HOURS = 6.0f;
    private static double groundHours = Double.NaN;
    /**
     * -1 means nothing pending; a value of 0 or more is applied once at the next coverFeed.
     */
    static volatile float pendingCover = -1f;

    // -------------------------------------------------------- liquid water 0..1
    /** Standing surface water 0..1. */
    public static volatile float waterDepth;
    /** Puddle coverage 0..1 (smoothstep map of depth). */
    public static volatile float puddleCover;
    /** Total rain accumulated this session. */
    public static volatile float rained;
    /** Standing water on the ground, 0..WATER_DEEP. */
    private static float waterAcc = 0f;
    /** Cap for the standing water amount. */
    static final float WATER_DEEP = 3.0f;
    /**
     * -1 means nothing pending; a value of 0 or more is applied once at the next waterFeed.
     */
    static volatile float pendingWater = -1f;

    /** Snow melted this frame, handed from coverFeed to waterFeed. */
    private static float meltedNow = 0f;

    // ----------------------------------------------------------------- motion clock
    /** Number of steps run so far. */
    public static volatile long frames;
    /**
     * 0 means no previous frame, so the next dt is 0.
     */
    private static long lastNanos;

    /** Last world-age hours seen, for the elapsed-time wetness step. */
    private static double lastHours = Double.NaN;
    /** EMA-smoothed wind vector. */
    private static float smoothWX, smoothWZ;
    /** Seed wetness from Viewpoint's wet ground on the first step. */
    private static boolean seedWetness = true;
    /**
     * -1 means nothing pending; it is dropped if not applied within 30 s of pendingSince
     * (nanoTime).
     */
    static volatile float pendingSinceRain = -1f;
    static volatile long pendingSince;
    private static boolean windStarted;
    /** Smoothed storm intensity; negative until the first step. */
    private static float stormSmooth = -1f;
    /** Our untouched rainExposure starting point and the last value we wrote. */
    private static float tuningBase = -1f, tuningWritten = -1f;
    /** Fail-safe: set if the feed throws, so it leaves Viewpoint's own weather untouched thereafter. */
    private static boolean failed;
    /** Last frame dt and the noise clock (seconds). */
    private static float dtHaze, noiseClock;

    /** Display names per storm class. */
    private static final String[] RAIN_CLASSES = {
        "Clear", "Drizzle", "Light rain", "Rain", "Heavy rain", "Downpour", "Severe thunderstorm"
    };
    /**
     * Indexes 4 and 5 share a name, so class 5 does not show a separate snow label.
     */
    private static final String[] SNOW_CLASSES = {
        "Clear", "Flurries", "Light snow", "Snow", "Heavy snow", "Heavy snow", "Blizzard"
    };

    /** Every static non-final float field, for recovery from non-finite values. */
    private static Field[] floats;
    /** How many non-finite state fields were reset this session. */
    static volatile int sanitized;

    /**
     * Called every frame. Reads the live weather model and drives Viewpoint. Catches its
     * own failures and switches itself off instead.
     */
    public static void feed(Object dataObj) {
        if (failed || !VP.sceneOk || !(dataObj instanceof SceneData)) return;
        final SceneData data = (SceneData) dataObj;
        SceneGuard.save(data);
        try {
            long now = System.nanoTime();
            float dtSec = lastNanos == 0 ? 0f : (now - lastNanos) * 1.0e-9f;
            lastNanos = now;
            // A dt of 0 makes every exponential ease below use k = 0, so the first frame and a
            // long pause hold the state rather than jumping it.
            if (dtSec < 0f || dtSec > 0.25f) dtSec = 0f; // first frame / resume: settle, don't snap

            read(IN);
            step(data, IN, dtSec, true);
            sanitize();

            SceneGuard.check(data);
        } catch (Throwable t) {
            failed = true; // fail-safe: leave Viewpoint's own weather untouched from here on
            restoreTuning();
            active = false;
            Strikes.worldFlash = 0f;
            Log.error("weather feed (switched off, Viewpoint weather unchanged)", t);
        }
    }

    /**
     * Resets any static float field holding NaN or infinity to its declared start value.
     * The field list is cached; the first reset is logged once.
     */
    static void sanitize() {
        try {
            if (floats == null) {
                ArrayList<Field> fs = new ArrayList<>();
                for (Field f : Storm.class.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static non-final floats are scanned; the double clocks (lastHours,
                    // groundHours, carryX/Z) are not checked here.
                    if (f.getType() == float.class && Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                        f.setAccessible(true);
                        fs.add(f);
                    }
                }
                floats = fs.toArray(new Field[0]);
            }
            for (Field f : floats) {
                float v = f.getFloat(null);
                // NaN is the legal "not seeded yet" mark for groundTemp, and Float.compare counts
                // NaN as equal to NaN, so a field whose start value is NaN is left as NaN instead
                // of being reset every frame.
                if ((Float.isNaN(v) || Float.isInfinite(v)) && Float.compare(v, startValue(f.getName())) != 0) {
                    f.setFloat(null, startValue(f.getName()));
                    if (sanitized++ == 0) {
                        Log.warn("weather state " + f.getName() + " was not finite; reset (please report with this log)");
                    }
                }
            }
        } catch (Throwable t) {
            // An empty list turns every later call into a loop over nothing.
            floats = new Field[0]; // never spend a frame retrying a broken scan
        }
    }

    /** Per-field "reset to initializer" value — mirror the declared defaults above. */
    static float startValue(String name) {
        switch (name) {
            case "sinceRain": return 48f;
            case "tuningBase": case "tuningWritten": case "stormSmooth": return -1f;
            case "groundTemp": return Float.NaN;
            default: return 0f;
        }
    }

    /** Raw readings gathered from ClimateManager + GameTime on the game thread. */
    static final class Inputs {
        float windIntensity, periodStrength, cloud, humidity, temperature, daylight, timeOfDay, fog, snowLying;
        boolean thunder, blizzard;
        int season;
        double hours;
    }

    /**
     * One shared instance is refilled every frame and never reallocated.
     */
    private static final Inputs IN = new Inputs();

    /** Smoothed environment signals 0..1. */
    public static volatile float envOvercast, envNight, envGolden, envWet;

    static Inputs inputs() {
        return IN;
    }

    /** Reads the live climate and clock into the inputs. */
    private static void read(Inputs in) {
        ClimateManager climate = ClimateManager.getInstance();
        WeatherPeriod period = climate.getWeatherPeriod();
        // Period flags count only while the period is running; a stale period adds nothing.
        boolean running = period != null && period.isRunning();
        in.windIntensity = clamp01(climate.getWindIntensity());
        in.thunder = climate.getIsThunderStorming()
            || running && (period.isThunderStorm() || period.isTropicalStorm());
        in.blizzard = running && period.isBlizzard();
        in.periodStrength = running ? clamp01(period.getCurrentStrength()) : 0f;
        in.cloud = clamp01(climate.getCloudIntensity());
        in.humidity = clamp01(climate.getHumidity());
        in.temperature = climate.getTemperature();
        in.daylight = clamp01(climate.getDayLightStrength());
        in.fog = clamp01(climate.getFogIntensity());
        in.snowLying = clamp01(climate.getSnowFracNow());
        GameTime time = GameTime.getInstance();
        in.hours = time.getWorldAgeHours();
        in.timeOfDay = time.getTimeOfDay();
        ErosionSeason season = climate.getSeason();
        // A missing season reads as 0; hailFeed treats any season other than 5 as not winter.
        in.season = season == null ? 0 : season.getSeason();
    }

    /**
     * Feeder core — inputs via IN, outputs via public statics/SceneData. The per-frame
     * modules (skies, profiles, windows, screen, strikes, sky, thunder, ambient) run
     * only when {@code full}.
     */
    static void step(SceneData data, Inputs in, float dtSec, boolean full) {
        // The modulo keeps the clock under one day so the float keeps enough fraction for smooth
        // noise; the noise jumps once where it wraps.
        noiseClock = (float) (Sync.seconds() % 86400.0);

        // Snapshot Viewpoint's raw values before any writes below.
        vpRain = data.rain; vpSnow = data.snow; vpWet = data.wetGround;
        vpFogEnd = data.fogEnd; vpMist = data.mist; vpWindX = data.windX; vpWindZ = data.windZ;

        // vpr and vps stay Viewpoint's unboosted amounts. precipitation() rewrites data.rain and
        // data.snow below, and coverFeed and waterFeed read vpSnow and vpRain so they still see
        // the raw values.
        float vpr = data.rain;
        float vps = data.snow;
        thunderstorm = in.thunder;
        cloud = in.cloud;
        humidity = in.humidity;
        temperature = in.temperature;
        puddles = data.puddles;

        // One storm measure for rain and snow alike.
        float precipIn = Math.max(vpr, vps);
        // Example: a thunder period at strength 0.3 counts as 0.5, giving 0.275, plus 0.30 at
        // precipitation 1.0 and 0.25 at wind 0.9, for a total of 0.825.
        float target = clamp01(
            (in.thunder || in.blizzard ? 0.55f * Math.max(in.periodStrength, 0.5f) : 0f)
            + 0.30f * smooth(0.45f, 1.0f, precipIn)
            + 0.25f * smooth(0.35f, 0.90f, in.windIntensity));
        if (stormSmooth < 0f) stormSmooth = target; // first frame settles, never steps
        // Time constant of 8 s: about 63% of a change is reached after 8 s.
        stormSmooth += (target - stormSmooth) * (1f - (float) Math.exp(-dtSec / 8f));
        storm = stormSmooth;
        stormClass = classOf(precipIn, stormSmooth);
        envFeed(data, dtSec);

        Shadows.feed(dtSec);

        // Counted on every step, including steps with the master switch off.
        frames++;
        if (!Settings.enabled) {
            // Master off: leave every Viewpoint variable untouched this frame.
            restoreTuning();
            active = false;
            // Publishing still runs, so the rain, snow and wind outputs follow Viewpoint's own
            // values while the master switch is off.
            publish(data);
            return;
        }
        active = true;
        dtHaze = dtSec;

        // Order matters. blizzardFeed thickens the snow precipitation() has already boosted,
        // hailFeed reads the stormClass set above, coverFeed must run right before waterFeed to
        // hand over meltedNow, and hazeFeed reads the boosted data.rain.
        precipitation(data, vpr, vps);
        blizzardFeed(data, in, dtSec, vps);
        hailFeed(in, dtSec, vpr);
        coverFeed(in, dtSec);
        waterFeed(data, in, dtSec);
        try {
            GroundGrid.step(in);
        } catch (Throwable t) {
            // A ground-map failure switches off only that feature; the rest of the step goes on.
            Settings.groundMap = false;
            Log.error("ground map (switched off)", t);
        }
        windFeed(data, dtSec);
        wetnessFeed(data, in, vpr);
        hazeFeed(data, in);

        if (full) {
            Skies.tick(data, in, dtSec);
            Profiles.tick(data, in, dtSec);
            Windows.tick(data, dtSec);
            Screen.sample(data, dtSec);
            Strikes.tick(data, dtSec);
            Sky.tick(data, dtSec);
            Thunder.watchVanilla();
            Thunder.tick(dtSec);
            Footprints.tick(data);
            PlayerSnow.tick(dtSec);
            SnowDrifts.tick();
            Ambient.tick(data, dtSec);
        }

        publish(data);
    }

    /**
     * Boosts Viewpoint's rain and snow, sheets and gusts with storm severity, and scales
     * its rain exposure tuning with the rain amount.
     */
    private static void precipitation(SceneData data, float vpr, float vps) {
        float strength = Settings.precipStrength();
        if (strength <= 0f) {
            restoreTuning();
            return;
        }

        float severity = stormSmooth;
        if (vpr > 0.001f) {
            // Light rain is damped and heavy storms are raised. At strength 1, rain 0.2 with no
            // severity gives 0.168, and rain 1.0 at severity 1 gives 1.25, clamped to 1.
            float rainB = vpr * (0.80f + 0.20f * vpr) * (1f + 0.25f * severity);
            data.rain = clamp01(lerp(vpr, rainB, strength));
        }
        if (vps > 0.001f) {
            float snowB = vps * (0.85f + 0.15f * vps) * (1f + 0.20f * severity);
            data.snow = clamp01(lerp(vps, snowB, strength));
        }
        data.sheets = Math.min(1.25f, data.sheets * (1f + 0.60f * severity * strength));
        data.gusts = Math.min(1.40f, data.gusts * (1f + 0.50f * severity * strength));

        if (VP.tuningOk) {
            float exposure0 = Tuning.rainExposure;
            // If the exposure no longer holds our last write, someone else set it, so it becomes
            // the new base. Otherwise the multiplier is always applied to the base and never
            // compounds frame by frame.
            if (tuningBase < 0f || exposure0 != tuningWritten) tuningBase = exposure0;
            float density = smooth(0.04f, 0.90f, vpr);
            // Drizzle maps to 0.72× and a full downpour to 1.35×; severity adds up to 15% more.
            float targetExposure = lerp(0.72f, 1.35f, density) * (1f + 0.15f * severity);
            float next = tuningBase * lerp(1f, targetExposure, strength);
            Tuning.rainExposure = next;
            tuningWritten = next;
        }
    }

    /** Put Viewpoint's rain exposure back if it still holds our last write. */
    private static void restoreTuning() {
        // The tuningBase > 0 check also skips the case where no base was ever captured (-1).
        // Clearing tuningWritten stops a second restore.
        if (VP.tuningOk && tuningBase > 0f && Tuning.rainExposure == tuningWritten) {
            Tuning.rainExposure = tuningBase;
            tuningWritten = -1f;
        }
    }

    /**
     * Blizzard severity from heavy snow, strong wind and cold air, eased into
     * {@link #blizzardSevere}; a severe blizzard thickens the snow, gusts and sheets.
     */
    static void blizzardFeed(SceneData data, Inputs in, float dtSec, float snowIn) {
        float rawSev = (in.blizzard ? 1f : 0.6f)
            * smooth(0.45f, 0.90f, snowIn)
            * smooth(0.72f, 0.90f, in.windIntensity)
            * (1f - smooth(0.0f, 2.0f, in.temperature));
        // Without a game blizzard the raw value is capped at 0.6, which still maps to about 0.84
        // here. Heavy, cold, windy snow alone can cause a whiteout.
        float sevTarget = Settings.blizzard ? smooth(0.30f, 0.70f, rawSev) : 0f;
        // Time constant of 10 s.
        float k = dtSec <= 0 ? 0f : 1f - (float) Math.exp(-dtSec / 10f); // frame-rate-independent
        bzSmooth += (sevTarget - bzSmooth) * k;
        // Tiny tails snap to exactly 0, so the "> 0" checks downstream switch effects fully off.
        blizzardSevere = bzSmooth < 0.003f ? 0f : bzSmooth;

        if (blizzardSevere > 0f && data.snow > 0.05f) {
            data.snow = clamp01(data.snow * (1f + 0.60f * blizzardSevere) + 0.25f * blizzardSevere);
            data.gusts = Math.min(1.6f, data.gusts + 0.45f * blizzardSevere);
            // The outer max stops sheets already above 0.95 from being lowered.
            data.sheets = Math.max(data.sheets, Math.min(0.95f, data.sheets + 0.80f * blizzardSevere));
        }
    }

    /**
     * Hail in warm, heavy thunderstorms, selected per two-hour cell; {@link #forcedHail}
     * forces it on for a while.
     */
    static void hailFeed(Inputs in, float dtSec, float vpr) {
        // Deterministic per two-hour cell: 35% of cells can hail, 12% in season 5.
        boolean notWinter = in.season != 5;
        float hailCap = notWinter ? 0.35f : 0.12f, selected = 0f;
        if (Settings.hail && in.thunder && vpr > 0.35f && in.temperature > 4f && in.temperature < 34f) {
            // One hash per two world-age hours keeps the hail decision steady for that whole cell,
            // so it does not flicker.
            int cell = (int) (long) Math.floor(in.hours / 2.0);
            float h = hash(cell, 4111);
            // hours × 20 moves to a new noise cell every 3 game minutes. The class term lets hail
            // through only from about class 5 upward.
            selected = h < hailCap ? smooth(0.15f, 0.60f, noise((float)(in.hours * 20.0), 77)) * smooth(4.8f, 5.8f, stormClass) : 0f;
        }
        if (forcedHail > 0f) {
            // Counts down in real seconds; while it is positive, hail is held at least at 0.9
            // unless hail is disabled.
            forcedHail -= dtSec;
            selected = Math.max(selected, Settings.hail ? 0.9f : 0f);
        }
        float k = dtSec <= 0 ? 0f : 1f - (float) Math.exp(-dtSec / 3f);
        hailSmooth += (selected - hailSmooth) * k;
        hail = hailSmooth < 0.003f ? 0f : hailSmooth;
    }

    /**
     * Player-local snow cover: accumulates while snow falls in cold air, melts with warm
     * air, warm ground, sun and rain, and is floored by the game's own lying snow.
     */
    static void coverFeed(Inputs in, float dtSec) {
        if (pendingCover >= 0f) { coverAcc = pendingCover; pendingCover = -1f; }
        float air = in.temperature;
        float sun = in.daylight * (1f - in.cloud);
        groundFeed(in, air, sun);
        if (dtSec > 0f) {
            // snow here is last step's published value, because publish runs at the end of the
            // step.
            float fall = Math.max(snow, vpSnow);
            if (fall > 0.02f && air < 1.5f) {
                float added = dtSec * accumulation(fall, blizzardSevere, air, groundTemp);
                coverAcc += added;
                fallen += added;
            }
            float rate = melt(air, groundTemp, sun, rain);
            // meltedNow is limited to the snow actually present, so the meltwater handed to
            // waterFeed never exceeds the cover.
            meltedNow = Math.min(coverAcc, dtSec * rate);
            coverAcc -= dtSec * rate;
            snowMelting = smooth(0.0005f, 0.004f, rate);
            coverAcc = Math.max(0f, Math.min(DEEP, coverAcc));
        }
        gameSnowFloor = 0.7f * in.snowLying * (in.temperature < 3.0f ? 1.0f : 0.5f);
        // Cover saturates once coverAcc reaches 1, while the amount itself keeps growing up to
        // DEEP.
        float m = Settings.snowCover ? Math.max(Math.min(1f, coverAcc), gameSnowFloor) : 0f;
        snowCover = m < 0.003f ? 0f : m;
        // Example: coverAcc 2 gives depth 0.5. Cover from the game floor alone still shows at
        // least a quarter of its value as depth.
        snowDepth = Settings.snowCover ? Math.max(m * 0.25f, coverAcc / DEEP) : 0f;
    }

    /**
     * Standing water: rain and melted snow fill it, evaporation and drainage empty it;
     * it does not drain while both air and ground are frozen.
     */
    static void waterFeed(SceneData data, Inputs in, float dtSec) {
        if (pendingWater >= 0f) { waterAcc = pendingWater; pendingWater = -1f; }
        float vptwRain = Math.max(rain, vpRain);
        if (dtSec > 0) {
            if (vptwRain > 0.02f) rained += dtSec * vptwRain;

            float sunNow = in.daylight * (1f - in.cloud);
            float ground = Float.isNaN(groundTemp) ? in.temperature : groundTemp;
            // meltedNow is already an amount for this frame
            waterAcc += dtSec * waterGain(vptwRain) + meltedNow * 0.5f;
            float loss = waterLoss(waterAcc, vptwRain, in.temperature, ground, sunNow, in.windIntensity, in.humidity);
            waterAcc -= dtSec * loss;
            waterAcc = Math.max(0f, Math.min(WATER_DEEP, waterAcc));
        }
        meltedNow = 0f; // consumed — coverFeed runs immediately before us

        boolean wet = Settings.wetSurfaces && Settings.water;
        puddleCover = wet ? puddlesFor(waterAcc) : 0f;
        waterDepth = wet ? waterAcc / WATER_DEEP : 0f;
        if (wet && data != null) {
            float nearWater = SnowInject.puddles > 0 && GroundGrid.on() ? GroundGrid.nearPuddles : 0f;
            // Only raises Viewpoint's puddles and never lowers them.
            data.puddles = Math.max(data.puddles, Math.max(puddleCover, nearWater));
            // Standing water above 0.05 holds wetness at 0.6 or more, so puddled ground never
            // looks dry.
            if (waterAcc > 0.05f) wetness = Math.max(wetness, Math.min(1f, 0.6f + waterAcc));
        }
    }

    /** Water gained per second from rain. */
    static float waterGain(float rainNow) {
        // Example: rain 1.0 gives 0.004 per second, and rain 0.5 gives about 0.0016.
        return rainNow > 0.02f ? 0.004f * (float) Math.pow(rainNow, 1.3) : 0f;
    }

    /**
     * Water lost per second: a drainage term that slows for deep water, plus evaporation
     * when it is not raining. No loss while air and ground are frozen.
     */
    static float waterLoss(float water, float rainNow, float temp, float ground, float sunNow, float wind, float humidity) {
        if (temp < -1.0f && ground < 0.0f) return 0f;
        // Base drainage is 0.0006 per second, falling to 0.00024 once the water reaches 2.5.
        float deep = 1f - 0.6f * smooth(1.2f, 2.5f, water);
        float evaporation = 0f;
        if (rainNow < 0.05f) {
            evaporation = (0.0002f + 0.00005f * Math.max(temp, 0f) + 0.0008f * sunNow + 0.0003f * wind) * (1f - 0.5f * humidity);
            if (temp < 0f) evaporation *= 0.2f;
        }
        return deep * 0.0006f + evaporation;
    }

    static float snowAmount() {
        return coverAcc;
    }

    static float waterAmount() {
        return waterAcc;
    }

    /** Smooth map from standing water to 0..1 puddle coverage. */
    static float puddlesFor(float water) {
        return water < 0.02f ? 0f : smooth(0.02f, 1.8f, water);
    }

    /** Snow accumulation per second; less in near-thaw air and on a warm ground. */
    static float accumulation(float fall, float blizzard, float air, float ground) {
        // Example: full snowfall in cold air on cold ground adds 0.0025 per second, so full cover
        // takes about 400 s. A full blizzard raises this to 0.0185, about 54 s.
        return (0.0025f * fall + 0.016f * blizzard) * (1f - smooth(0f, 1.5f, air) * 0.7f)
            * (1f - 0.6f * smooth(1f, 6f, Float.isNaN(ground) ? air : ground));
    }

    /** Snow melt per second from warm air, warm ground, sun and rain. */
    static float melt(float air, float ground, float sun, float rainNow) {
        float g = Float.isNaN(ground) ? air : ground;
        float rate = 0f;
        // Example: air at 5 °C and ground at 5 °C give 0.0027 + 0.0015 = 0.0042 per second, so
        // cover of 1 melts in about 4 minutes.
        if (air > 0.5f) rate += 0.0006f * Math.min(air - 0.5f, 15f) * (0.4f + 0.6f * smooth(-1f, 3f, g));
        if (g > 0f) rate += 0.0003f * Math.min(g, 10f);
        if (sun > 0f) rate += 0.0012f * sun * smooth(-6f, 1f, air);
        if (rainNow > 0.05f && air > 0f) rate += rainNow * (0.004f + 0.002f * Math.min(air, 10f) / 10f);
        return rate;
    }

    /**
     * Relaxes the ground temperature toward air plus sun; falling snow speeds this up.
     * Re-seeds when unset, on a clock going back or after a jump of more than 48 h.
     */
    private static void groundFeed(Inputs in, float air, float sun) {
        // Full sun warms the ground target by up to 4 degrees above the air.
        float target = air + 4f * sun;
        if (Float.isNaN(groundTemp) || Double.isNaN(groundHours)
                || in.hours < groundHours || in.hours - groundHours > 48.0) {
            groundTemp = target;
            groundHours = in.hours;
            return;
        }
        float dh = (float) (in.hours - groundHours);
        groundHours = in.hours;
        // Falling snow speeds the ground's approach by up to 7×.
        groundTemp = groundStep(groundTemp, target, dh * (1f + 6f * Math.max(snow, vpSnow)));
    }

    /** One exponential step of {@code dh} hours toward {@code target}. */
    static float groundStep(float ground, float target, float dh) {
        // The negated test also returns unchanged for a NaN dh.
        if (!(dh > 0f)) return ground;
        // Example: a 6 h step covers about 63% of the gap.
        return ground + (target - ground) * (1f - (float) Math.exp(-dh / GROUND_HOURS));
    }

    static void envFeed(SceneData data, float dtSec) {
        // Half the precipitation counts as overcast, so falling rain darkens the scene even under
        // thin cloud.
        float overcast = clamp01(Math.max(data.overcast, data.cloudCover * 0.85f) + 0.5f * Math.max(data.rain, data.snow));
        envOvercast = approach(envOvercast, overcast, dtSec, 4f);
        envNight = approach(envNight, clamp01(data.night), dtSec, 2f);
        float sunSine = data.sunSine;
        // Peaks while the sun is just above the horizon, and fades in overcast weather and at
        // night.
        float golden = (1f - smooth(0.05f, 0.42f, sunSine)) * smooth(-0.03f, 0.05f, sunSine) * (1f - 0.9f * envOvercast)
            * (1f - envNight);
        envGolden = approach(envGolden, clamp01(golden), dtSec, 3f);
        envWet = approach(envWet,
            clamp01(Math.max(Math.max(data.wetGround, data.puddles * 0.8f), Settings.enabled ? wetness : 0f)), dtSec,
            1.5f);
    }

    /** Exponential ease toward {@code target}; snaps on the very first frame. */
    private static float approach(float value, float target, float dtSec, float tau) {
        if (dtSec <= 0f) return value;
        if (frames == 0L) return target;
        return value + (target - value) * (1f - (float) Math.exp(-dtSec / tau));
    }

    /** Smooths the wind and adds storm gusts and veer; the extra displacement is carried. */
    private static void windFeed(SceneData data, float dtSec) {
        float rawX = data.windX;
        float rawZ = data.windZ;
        if (!windStarted) {
            smoothWX = rawX;
            smoothWZ = rawZ;
            windStarted = true;
        }
        if (!Settings.wind) {
            smoothWX = rawX;
            smoothWZ = rawZ;
            gust = 0f;
            // The carried offset is still added when wind is off, so displacement built up earlier
            // is kept rather than jumping back.
            data.windCarriedX += carryX;
            data.windCarriedZ += carryZ;
            windX = rawX;
            windZ = rawZ;
            windSpeed = (float) Math.hypot(rawX, rawZ);
            baseWindX = rawX;
            baseWindZ = rawZ;
            return;
        }
        float k = 1f - (float) Math.exp(-dtSec / 1.5f);
        smoothWX += (rawX - smoothWX) * k;
        smoothWZ += (rawZ - smoothWZ) * k;
        float speed = (float) Math.hypot(smoothWX, smoothWZ);
        float veerNoise = noise(noiseClock / 7f, 11);
        float gustNoise = noise(noiseClock / 4.5f, 23);
        float strength = clamp01(0.15f + 0.85f * stormSmooth) * smooth(0.3f, 2.5f, speed);
        float angle = 0.35f * strength * veerNoise;
        // At full strength the wind veers by up to 0.35 rad and gusts to 1.4× its speed. Even with
        // no storm, strength keeps 15% for winds above the speed ramp.
        float scale = 1f + 0.4f * strength * Math.max(0f, gustNoise);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float outX = (smoothWX * cos - smoothWZ * sin) * scale;
        float outZ = (smoothWX * sin + smoothWZ * cos) * scale;
        data.windX = outX;
        data.windZ = outZ;
        // Integral of the extra wind beyond Viewpoint's raw wind, so wind-driven motion stays
        // continuous with the altered wind.
        carryX += (outX - rawX) * dtSec;
        carryZ += (outZ - rawZ) * dtSec;
        data.windCarriedX += carryX;
        data.windCarriedZ += carryZ;
        windX = outX;
        windZ = outZ;
        windSpeed = (float) Math.hypot(outX, outZ);
        baseWindX = smoothWX;
        baseWindZ = smoothWZ;
        gust = strength * Math.max(0f, gustNoise);
    }

    /** Wetness rises with rain and dries with warmth, sun and wind, in world-age hours. */
    private static void wetnessFeed(SceneData data, Inputs in, float rainNow) {
        double hours = in.hours;
        double dh = Double.isNaN(lastHours) ? 0.0 : hours - lastHours;
        lastHours = hours;
        if (dh < 0.0 || dh > 2.0) dh = 0.0; // clock jump: no step
        if (seedWetness) {
            wetness = Math.max(wetness, data.wetGround);
            seedWetness = false;
        }
        float current = wetness;
        float next;
        if (rainNow > 0.02f) {
            // Example: rain 1.0 adds 6 per hour, so the ground is fully wet in about 10 game
            // minutes.
            next = current + (float) dh * 6f * (float) Math.pow(rainNow, 0.7);
            sinceRain = 0f;
        } else {
            float sun = in.daylight * (1f - cloud);
            // Example: at 20 °C in full sun with calm air and humidity 0.5, the rate is 0.55 per
            // hour, so the ground dries from 1 in about 1.8 h. Freezing air cuts this to a fifth.
            float dry = (0.08f + 0.02f * Math.max(temperature, 0f) + 0.25f * sun + 0.1f * in.windIntensity)
                * (1f - 0.5f * humidity);
            if (temperature < 0f) dry *= 0.2f;
            next = current - (float) dh * dry;
            sinceRain = Math.min(48f, sinceRain + (float) dh);
            // A pending value is applied only on a dry frame; rain always resets the count to 0.
            if (pendingSinceRain >= 0f) {
                sinceRain = pendingSinceRain;
                pendingSinceRain = -1f;
            }
        }
        // a pending value not applied within 30 s is dropped
        if (pendingSinceRain >= 0f && System.nanoTime() - pendingSince > 30_000_000_000L) {
            pendingSinceRain = -1f;
        }
        wetness = clamp01(next);
        // Runs after the local update, so the received values ease over what the local rules
        // produced.
        syncFeed(in, rainNow);
        if (Settings.wetSurfaces) {
            data.wetGround = Math.max(data.wetGround, 0.9f * wetness);
        }
    }

    /** Eases the local state toward received sync values while the easing time runs. */
    private static void syncFeed(Inputs in, float rainNow) {
        if (Sync.easing <= 0f || Sync.receivedAt == 0L) return;
        float dt = Math.max(0f, dtHaze);
        Sync.easing -= dt;
        // On the last easing frame k is 1, so the state lands exactly on the received value.
        float k = Sync.easing <= 0f ? 1f : 1f - (float) Math.exp(-dt / 0.8f);
        if (Sync.wetness >= 0f) {
            wetness = clamp01(wetness + (Sync.wetness - wetness) * k);
        }
        if (Sync.cover >= 0f) {
            coverAcc = Math.max(0f, Math.min(DEEP, coverAcc + (Sync.cover - coverAcc) * k));
        }
        if (Sync.water >= 0f) {
            waterAcc = Math.max(0f, Math.min(WATER_DEEP, waterAcc + (Sync.water - waterAcc) * k));
        }
        if (Sync.sinceRain >= 0f && rainNow <= 0.02f) {
            // The received count is advanced by the game hours passed since it was stamped; this
            // runs only while dry.
            sinceRain = Math.max(0f, Math.min(48f, Sync.sinceRain + (float) Math.max(0.0, in.hours - Sync.hoursAt)));
        }
    }

    /** Storm haze, after-rain mist, seasonal mist, whiteout, dense fog and far rain sheets. */
    private static void hazeFeed(SceneData data, Inputs in) {
        float wind = in.windIntensity;
        float strength = Settings.hazeStrength();
        // The smoothing state is cleared too, so turning haze back on starts from zero.
        if (strength <= 0f) {
            haze = 0f;
            sheetSmooth = 0f;
            fogSmooth = 0f;
            rainSheets = 0f;
            fogStorm = 0f;
            return;
        }
        float rainNow = data.rain;
        float stormy = 0.55f * stormSmooth * smooth(0.2f, 0.8f, rainNow) + 0.3f * smooth(0.6f, 1.0f, rainNow);
        float tod = in.timeOfDay;
        float dawnDusk = Math.max(band(tod, 4f, 10f), band(tod, 18f, 23.5f));
        float calm = 1f - smooth(0.15f, 0.45f, wind);
        // After-rain mist decays with sinceRain: about 37% remains after 3 h, and it is strongest
        // at dawn and dusk in calm, humid air.
        float afterRain = 0.22f * (rainNow < 0.05f ? wetness * (float) Math.exp(-sinceRain / 3f) : 0f) * calm
            * (0.4f + 0.6f * dawnDusk) * (0.5f + 0.5f * humidity);
        float stormHaze = clamp01(stormy * strength);
        haze = clamp01(stormHaze + afterRain * strength);
        if (stormHaze > 0.001f) {
            float pulled = data.fogEnd * (1f - 0.45f * stormHaze);
            // Never pulls the fog nearer than 60 unless it was already nearer. Example: fogEnd 200
            // at full haze becomes 110, while fogEnd 40 stays 40.
            data.fogEnd = Math.max(Math.min(data.fogEnd, 60f), pulled);
            data.fogStart = Math.min(data.fogStart, data.fogEnd * (1f - 0.5f * stormHaze)) * (1f - 0.35f * stormHaze);
        }
        data.mist = clamp01(data.mist + 0.15f * stormHaze + afterRain * strength
            + seasonal(data, in, rainNow) * strength);
        whiteout(data, Math.min(1f, strength));
        fogStorm(data, in, Math.min(1f, strength));
        haze = Math.max(haze, Math.max(blizzardSevere, fogStorm) * Math.min(1f, strength));
        float sheetTarget = smooth(0.4f, 0.9f, rainNow) * (0.35f + 0.65f * stormSmooth) * Math.min(1f, strength)
            * (Settings.farWeather ? 1f : 0f);
        sheetSmooth += (sheetTarget - sheetSmooth) * (dtHaze <= 0f ? 0f : 1f - (float) Math.exp(-dtHaze / 4f));
        rainSheets = sheetSmooth < 0.004f ? 0f : sheetSmooth;
    }

    /** Dense grey fog from the game's fog intensity, weaker in heavy rain. */
    static void fogStorm(SceneData data, Inputs in, float strength) {
        float target = smooth(0.68f, 0.97f, in.fog) * strength * (1f - 0.5f * smooth(0.3f, 0.8f, data.rain));
        fogSmooth += (target - fogSmooth) * (dtHaze <= 0f ? 0f : 1f - (float) Math.exp(-dtHaze / 6f));
        fogStorm = fogSmooth < 0.004f ? 0f : fogSmooth;
        float dense = fogStorm;
        if (dense <= 0f) return;
        // Dense fog never pulls the end closer than 24; the whiteout below 22 can go slightly
        // nearer.
        float end = Math.max(24f, lerp(data.fogEnd, 24f, dense));
        if (end < data.fogEnd) data.fogEnd = end;
        data.fogStart = Math.min(data.fogStart, data.fogEnd * lerp(0.5f, 0.01f, dense));
        // Rec. 709 luma weights; the blue channel is then tinted 3% cooler.
        float grey = 0.2126f * data.fogR + 0.7152f * data.fogG + 0.0722f * data.fogB;
        data.fogR = lerp(data.fogR, grey, 0.6f * dense);
        data.fogG = lerp(data.fogG, grey, 0.6f * dense);
        data.fogB = lerp(data.fogB, grey * 1.03f, 0.6f * dense);
        data.zenithR = lerp(data.zenithR, data.fogR, 0.8f * dense);
        data.zenithG = lerp(data.zenithG, data.fogG, 0.8f * dense);
        data.zenithB = lerp(data.zenithB, data.fogB, 0.8f * dense);
        data.mist = clamp01(data.mist + 0.5f * dense);
    }

    /** Blizzard whiteout: pulls the fog in and whitens fog and zenith. */
    static void whiteout(SceneData data, float strength) {
        float white = blizzardSevere * strength;
        if (white <= 0.001f) return;
        float end = Math.max(22f, lerp(data.fogEnd, 22f, white));
        if (end < data.fogEnd) data.fogEnd = end;
        data.fogStart = Math.min(data.fogStart, data.fogEnd * lerp(0.6f, 0.02f, white));
        // The 0.015 floor lets even a black fog whiten. The 1.15 factor brightens it.
        float grey = Math.max(0.2126f * data.fogR + 0.7152f * data.fogG + 0.0722f * data.fogB, 0.015f) * 1.15f;
        data.fogR = lerp(data.fogR, grey * 0.97f, white);
        data.fogG = lerp(data.fogG, grey, white);
        data.fogB = lerp(data.fogB, grey * 1.06f, white);
        float sky = 0.85f * white;
        data.zenithR = lerp(data.zenithR, data.fogR, sky);
        data.zenithG = lerp(data.zenithG, data.fogG, sky);
        data.zenithB = lerp(data.zenithB, data.fogB, sky);
        data.mist = clamp01(data.mist + 0.6f * white);
    }

    /** Hot afternoon haze, clearer cold dry air, and steam off wet ground in sun after rain. */
    private static float seasonal(SceneData data, Inputs in, float rainNow) {
        if (!Settings.seasonal) return 0f;
        float tod = in.timeOfDay;
        float heatHaze = 0.07f * (smooth(22f, 32f, temperature) * band(tod, 11f, 19.5f)) * humidity
            * (1f - smooth(0.4f, 0.8f, in.windIntensity));
        float clearCold = temperature < 2f && humidity < 0.6f && rainNow < 0.01f
            ? -0.35f * Math.max(0f, data.mist - in.fog) : 0f;
        float steam = rainNow < 0.02f
            ? 0.13f * smooth(0.3f, 0.7f, data.sunStrength) * (1f - cloud) * (float) Math.exp(-sinceRain / 1.5f)
                * Math.min(1f, wetness * 2f)
            : 0f;
        return heatHaze + clearCold + steam;
    }

    /** Precipitation class 0..6 from intensity, lifted toward 5..6 by storm severity. */
    static float classOf(float precipIn, float severity) {
        if (precipIn <= 0f) return 0f;
        float c;
        if (precipIn < 0.005f) {
            c = precipIn / 0.005f;
        } else if (precipIn < 0.1f) {
            // Example: precipitation 0.3 gives class 3.2.
            c = 1f + (precipIn - 0.005f) / 0.095f;
        } else if (precipIn < 0.25f) {
            c = 2f + (precipIn - 0.1f) / 0.15f;
        } else if (precipIn < 0.5f) {
            c = 3f + (precipIn - 0.25f) / 0.25f;
        } else if (precipIn < 0.75f) {
            c = 4f + (precipIn - 0.5f) / 0.25f;
        } else {
            c = 5f;
        }
        // The outer max means severity only lifts the class. Example: precipitation 0.8 at
        // severity 0.85 goes from 5 to 6.
        return Math.min(6f, Math.max(c,
            lerp(c, 5f + smooth(0.55f, 0.85f, severity), smooth(0.5f, 0.8f, precipIn) * smooth(0.4f, 0.6f, severity))));
    }

    public static String className() {
        // Equal to floor(stormClass + 0.01): 2.98 is index 2 and 2.99 is index 3.
        int idx = Math.min(6, Math.round(stormClass - 0.49f));
        if (idx < 0) idx = 0;
        if (snow > rain && blizzardSevere > 0.5f) return "Severe blizzard";
        if (snow <= rain && hail > 0.3f && idx >= 5) return "Severe thunderstorm with hail";
        return snow > rain ? SNOW_CLASSES[idx] : RAIN_CLASSES[idx];
    }

    private static void publish(SceneData data) {
        rain = data.rain;
        snow = data.snow;
        eyeSky = data.eyeSky;
        precip = Math.max(data.rain, data.snow);
        if (!active || !Settings.wind) {
            // When windFeed ran, the outputs already hold the final wind and are left as they are.
            windX = data.windX;
            windZ = data.windZ;
            windSpeed = (float) Math.hypot(windX, windZ);
        }
    }

    /** Smooth value noise in -1..1. */
    static float noise(float x, int seed) {
        int i = (int) Math.floor(x);
        float t = x - i;
        return lerp(hash(i, seed), hash(i + 1, seed), t * t * (3f - 2f * t)) * 2f - 1f;
    }

    /** Integer hash to 0..1. */
    static float hash(int x, int seed) {
        // Only the low 24 bits are kept, so the result covers 0..1 inclusive.
        int h = x * 374761393 + seed * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xffffff) / 16777215f;
    }

    /** Smooth bump: 0 outside lo..hi, 1 at the centre. */
    static float band(float x, float lo, float hi) {
        if (x <= lo || x >= hi) return 0f;
        float t = 1f - Math.abs(x - (lo + hi) * 0.5f) / ((hi - lo) * 0.5f);
        return t * t * (3f - 2f * t);
    }

    static float smooth(float edge0, float edge1, float x) {
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    public static void reset() {
        wetness = 0f;
        seedWetness = true;
        sinceRain = 48f;
        pendingSinceRain = -1f;
        stormSmooth = -1f;
        lastHours = Double.NaN;
        windStarted = false;
        lastNanos = 0L;
        bzSmooth = 0f;
        blizzardSevere = 0f;
        hailSmooth = 0f;
        hail = 0f;
        forcedHail = 0f;
        fogSmooth = 0f;
        fogStorm = 0f;
        sheetSmooth = 0f;
        rainSheets = 0f;
        Sync.reset();
        coverAcc = 0f;
        snowCover = 0f;
        snowDepth = 0f;
        snowMelting = 0f;
        waterAcc = 0f;
        puddleCover = 0f;
        waterDepth = 0f;
        pendingWater = -1f;
        meltedNow = 0f;
        pendingCover = -1f;
        groundTemp = Float.NaN;
        groundHours = Double.NaN;
        Footprints.reset();
        GroundGrid.reset();
        PlayerSnow.reset();
        SnowDrifts.reset();
        Sky.reset();
        Strikes.reset();
        Thunder.reset();
        Ambient.reset();
        Skies.reset();
        Profiles.reset();
        Windows.reset();
        Screen.reset();
    }

    public static boolean failed() {
        return failed;
    }

    private Storm() {}
}
