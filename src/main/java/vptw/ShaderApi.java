package vptw;

import java.util.IdentityHashMap;
import java.util.function.Consumer;

import viewpoint.platform.GlProgram;
import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;

/**
 * Publishes the weather state as uTW* uniforms to every GL program that
 * declares any of them, so shader packs can react to the weather.
 * Programs that declare none are left alone.
 */
public final class ShaderApi {

    /** Interface revision, sent as uTWVersion. */
    public static final int VERSION = 9;
    /** names probed with has() once per program to decide whether it
     * wants the block at all */
    static final String[] NAMES = {
        "uTWVersion", "uTWActive", "uTWPrecip", "uTWRain", "uTWSnow",
        "uTWStorm", "uTWClass", "uTWWetness", "uTWPuddles", "uTWHaze",
        "uTWWind", "uTWGust", "uTWLightning", "uTWFlash", "uTWCloud",
        "uTWHumidity", "uTWSinceRain", "uTWTemperature", "uTWBlizzard",
        "uTWHail", "uTWApproach", "uTWProfile", "uTWTime", "uTWEnv",
        "uTWSnowCover", "uTWSnowState", "uTWPlayers", "uTWWaterState",
        "uTWSky", "uTWGroundWin", "uTWShadow", "uTWContact", "uTWLeaves",
        "uTWSkyA", "uTWObjCount", "uTWHalo", "uTWEclipse"
    };
    /** per program whether it declares any of the names, so the probes
     * happen once per program */
    private static final IdentityHashMap<GlProgram, Boolean>
        declares = new IdentityHashMap<>();
    /** link count seen at the last walk; when it changes the cache is
     * dropped */
    private static int links = -1;
    private static boolean failed;
    /** programs that declared at least one uTW* name */
    public static volatile int programs;
    /** counted during the walk, then published as programs */
    private static int counting;
    /**
     * Built once and handed to every walk.
     */
    private static final Consumer<GlProgram> EACH
        = ShaderApi::one;
    /** the current frame and its scene, held for the walk */
    private static Object scene;
    private static FrameContext frame;
    /** whether the ground buffer was bound for this walk */
    private static boolean groundBound;

    /** Publishes the block to all programs; the argument is the frame
     * context, or anything else when there is none. */
    public static void publish(Object frameOrNull) {
        // One failure switches the block off for good; nothing in this class clears failed.
        if (failed || !VP.uniformsOk) return;
        try {
            // These are held in fields because the walk passes each callback only the program. Any
            // argument that is not a FrameContext leaves both null. That skips the sky and origin
            // uniforms and hands PlayerSnow null.
            frame = frameOrNull instanceof FrameContext
                ? (FrameContext) frameOrNull : null;
            scene = frame == null ? null : frame.scene;
            //bound once, before the walk
            groundBound = GroundGrid.bind();
            int n = GlProgram.links();
            if (n != links) {
                // Any new link may change what a program declares, so the whole cache is dropped
                // rather than checked per program.
                declares.clear();
                links = n;
            }
            counting = 0;
            GlProgram.forEach(EACH);
            // programs is written only after the walk, so readers never see a partial count. After
            // an exception it keeps the last value.
            programs = counting;
        } catch (Throwable t) {
            failed = true;
            Log.error("shader uniform API (switched off; shader packs "
                + "render as without True Weathers)", t);
        }
    }

    private static void one(GlProgram p) {
            // Only NAMES decide. A program declaring only uTWGround, uTWOrigin or uTWZenith is
            // never counted and gets nothing.
            Boolean verdict = declares.get(p);
            if (verdict == null) {
                boolean any = false;
                for (String n : NAMES)
                    if (p.has(n)) {
                        any = true;
                        break;
                    }
                declares.put(p, verdict = any);
            }
            if (!verdict) return;
            counting++;

            // The program is made current before any of its uniforms are set.
            p.use();
            // When the effects are off, most values go out as 0. Precip, rain, snow, puddles,
            // wind, cloud, humidity, time since rain, temperature, time, environment and the
            // strike position are always sent raw.
            boolean a = Settings.enabled && Storm.active;
            integer(p, "uTWVersion", VERSION);
            setF(p, "uTWActive", a ? 1f : 0f);
            setF(p, "uTWPrecip", Storm.precip);
            setF(p, "uTWRain", Storm.rain);
            setF(p, "uTWSnow", Storm.snow);
            setF(p, "uTWStorm", a ? Storm.storm : 0f);
            setF(p, "uTWClass", a ? Storm.stormClass : 0f);
            setF(p, "uTWWetness", a ? Storm.wetness : 0f);
            setF(p, "uTWSnowCover", a ? Storm.snowCover : 0f);
            //snow cover, depth, melting and whether any snow is on
            if (p.has("uTWSnowState")) {
                // && binds tighter than ||. The ground buffer counts only when bound, while
                // scene-wide cover alone is enough.
                boolean snowOn = a && Settings.snowCover
                    && (Storm.snowCover > 0f || groundBound
                        && GroundGrid.maxCover > 0f);
                p.set("uTWSnowState",
                    snowOn ? Storm.snowCover : 0f,
                    snowOn ? Storm.snowDepth : 0f,
                    snowOn ? Storm.snowMelting : 0f,
                    snowOn ? 1f : 0f);
            }
            if (p.has("uTWPlayers"))
                PlayerSnow.upload(p, a ? scene : null);
            //puddle cover, water depth, rain and whether any water is on
            if (p.has("uTWWaterState")) {
                boolean waterOn = a && Settings.water && Settings.wetSurfaces
                    && (Storm.puddleCover > 0f || groundBound
                        && GroundGrid.maxPuddles > 0f);
                p.set("uTWWaterState",
                    waterOn ? Storm.puddleCover : 0f,
                    waterOn ? Storm.waterDepth : 0f,
                    Storm.rain,
                    waterOn ? 1f : 0f);
            }
            //the ground buffer window: origin, inverse size and whether
            //it is bound; the sampler sits on unit 40
            if (p.has("uTWGroundWin")) {
                // 0.00015625 is 1/6400, so the window spans 6400 units.
                p.set("uTWGroundWin", GroundGrid.winX, GroundGrid.winY,
                    0.00015625f, a && groundBound ? 1f : 0f);
                // The sampler unit is set only for programs that also declare uTWGroundWin.
                if (p.has("uTWGround")) p.setInt("uTWGround", GroundGrid.UNIT);
                if (p.has("uTWOrigin")
                        && scene instanceof SceneData) {
                    SceneData sc = (SceneData) scene;
                    p.set("uTWOrigin",
                        (float) sc.originX, (float) sc.originZ);
                }
            }
            //this frame's sky and zenith colours
            if (p.has("uTWSky") && scene instanceof SceneData) {
                SceneData sc = (SceneData) scene;
                p.set("uTWSky", sc.skyR, sc.skyG, sc.skyB);
                if (p.has("uTWZenith"))
                    p.set("uTWZenith", sc.zenithR, sc.zenithG, sc.zenithB);
            }
            setF(p, "uTWPuddles", Storm.puddles);
            setF(p, "uTWHaze", a ? Storm.haze : 0f);
            if (p.has("uTWWind"))
                p.set("uTWWind", Storm.windX, Storm.windZ, Storm.windSpeed);
            setF(p, "uTWGust", a ? Storm.gust : 0f);
            //strike position and cloud flash
            if (p.has("uTWLightning"))
                p.set("uTWLightning", LightningPos.x, LightningPos.y,
                    LightningPos.z, a ? Strikes.cloudFlash : 0f);
            setF(p, "uTWFlash", a ? Strikes.worldFlash : 0f);
            //raw weather signals: cloud cover, humidity, time since the
            //last rain and temperature
            setF(p, "uTWCloud", Storm.cloud);
            setF(p, "uTWHumidity", Storm.humidity);
            setF(p, "uTWSinceRain", Storm.sinceRain);
            setF(p, "uTWTemperature", Storm.temperature);
            setF(p, "uTWBlizzard", a ? Storm.blizzardSevere : 0f);
            setF(p, "uTWHail", a ? Storm.hail : 0f);
            setF(p, "uTWApproach", a ? Skies.approach : 0f);
            setF(p, "uTWTime", Sync.local());
            Shadows.upload(p, frame);
            Sky.upload(p);
            //overcast, night, golden hour and wet air
            if (p.has("uTWEnv"))
                p.set("uTWEnv", Storm.envOvercast, Storm.envNight,
                    Storm.envGolden, Storm.envWet);
            //the grading profile: saturation, contrast, warmth and strength
            if (p.has("uTWProfile"))
                p.set("uTWProfile", Profiles.gradeSat, Profiles.gradeContrast,
                    Profiles.gradeWarmth,
                    a && Settings.profiles ? Profiles.gradeStrength : 0f);
    }

    private static void setF(GlProgram p, String name, float v) {
        // Non-finite values become 0. Only single floats pass through here; vector uniforms are
        // sent as they are.
        if (p.has(name)) p.set(name, Float.isNaN(v) || Float.isInfinite(v)
                ? 0f : v);
    }

    private static void integer(GlProgram p, String name, int v) {
        if (p.has(name)) p.setInt(name, v);
    }

    /** Lightning position, set from outside and sent as uTWLightning. */
    public static final class LightningPos {
        /**
         * y starts at 900, x and z at 0. Each is volatile alone, so a reader may see coordinates
         * from two different strikes.
         */
        public static volatile float x, y = 900f, z;

        private LightningPos() {
        }
    }

    private ShaderApi() {
    }
}
