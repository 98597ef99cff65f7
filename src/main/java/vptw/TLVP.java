/*
 * Probes the Viewpoint renderer by reflection for the classes, fields and methods this jar uses,
 * and keeps one boolean per feature so that a failed probe switches off only that feature. init()
 * must run before anything reads these flags. Each probe runs inside check(), which turns any
 * Throwable into a warning and false. The flashlight and meter probes also store accessible Field
 * handles in static fields, which beamLens, beamDir and irisDrawn read later. The camera accessors
 * read Viewpoint statics directly and return neutral values while cameraOk is false.
 */
package vptw;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import viewpoint.platform.GlProgram;

public final class TLVP {

    /**
     * Each flag stays false until init() runs its probe, and lightsOk can be true only when feedOk
     * is.
     */
    public static boolean feedOk;
    public static boolean lightsOk;
    public static boolean flashOk;
    public static boolean meterOk;
    public static boolean uniformsOk;
    public static boolean cameraOk;

    /**
     * Floats per light in SceneData.lights. The fire flicker probe requires
     * SceneData.LIGHT_STRIDE to equal this value.
     */
    public static final int LIGHT_STRIDE = 12;
    /** Column of the rise value within a light's stride. */
    public static final int L_RISE = 10;
    /** Column of the level value within a light's stride. */
    public static final int L_LEVEL = 11;

    public static final float S = 2.4494896f;

    /**
     * The flashlight probe assigns these in order, so a probe that fails partway leaves the later
     * ones null; beamLens and beamDir do no null checks and depend on flashOk.
     */
    static Field fsOn, fsMap, mvLens, mvDir;
    /**
     * The meter probe assigns these; a failure partway leaves the remaining ones null, which
     * irisDrawn checks for wrIris.
     */
    static Field wrTargets, wrIris, tHdr, tWidth, tHeight;

    private TLVP() {}

    /** Probe every surface this jar needs. A miss disables only that feature,
     *  with a log line naming what the client failed to expose. */
    public static void init() {
        // getField finds only public fields and throws NoSuchFieldException otherwise; the
        // snapshot lookup also checks the parameter types, so a changed signature fails the probe.
        feedOk = check("scene feed", () -> {
            Class<?> sd = cls("viewpoint.render.SceneData");
            for (String f : new String[] {"overcast", "cloudCover", "night", "sunStrength",
                                          "skySunY", "wetGround", "puddles", "eyeSky",
                                          "lightning", "rain", "snow", "fogEnd", "sunSine"})
                sd.getField(f);
            Class<?> frame = cls("viewpoint.core.Frame");
            for (String f : new String[] {"scene", "camX", "camY", "camZ"})
                frame.getField(f);
            cls("viewpoint.FP").getDeclaredMethod("snapshot", frame,
                    cls("zombie.iso.IsoCell"), cls("zombie.characters.IsoGameCharacter"),
                    int.class);
        });

        // The && skips this probe entirely, with no warning, when the scene feed is missing.
        lightsOk = feedOk && check("fire flicker", () -> {
            Class<?> sd = cls("viewpoint.render.SceneData");
            sd.getField("lights");
            sd.getField("lightKeys");
            sd.getField("lightCount");
            // getInt(null) reads the static value; anything other than 12 disables fire flicker,
            // matching this class's own stride.
            int s = sd.getField("LIGHT_STRIDE").getInt(null);
            if (s != 12) throw new IllegalStateException("light layout changed");
        });

        flashOk = check("flashlight rig", () -> {
            Class<?> fs = cls("viewpoint.render.FlashShadow");
            fsOn  = declared(fs, "on");
            fsMap = declared(fs, "map");
            Class<?> mv = cls("viewpoint.render.SpotShadows$MapView");
            mvLens = declared(mv, "lens");
            mvDir  = declared(mv, "dir");
            Class<?> fc = cls("viewpoint.render.FrameContext");
            // getDeclaredMethod finds aim(FrameContext) whatever its visibility, but not a version
            // inherited from a superclass.
            fs.getDeclaredMethod("aim", fc);
            for (String f : new String[] {"view", "eyeX", "eyeY", "eyeZ", "scene"})
                fc.getField(f);
            cls("viewpoint.render.SceneData").getField("spots");
            cls("viewpoint.render.SpotDraws").getField("flashOn");
        });

        meterOk = check("eye adaptation meter", () -> {
            Class<?> wr = cls("viewpoint.render.WorldRenderer");
            wrTargets = declared(wr, "targets");
            wrIris    = declared(wr, "irisDrawn");
            Class<?> tg = cls("viewpoint.render.Targets");
            tHdr    = declared(tg, "hdr");
            tWidth  = declared(tg, "width");
            tHeight = declared(tg, "height");
            cls("viewpoint.render.PostPass").getDeclaredMethod("composite",
                    cls("viewpoint.render.FrameContext"));
            cls("viewpoint.SceneDrawer").getDeclaredMethod("drawFrame");
        });

        uniformsOk = check("shader uniforms", () -> {
            Class<?> gp = cls("viewpoint.platform.GlProgram");
            gp.getMethod("forEach", Consumer.class);
            gp.getMethod("has", String.class);
            gp.getMethod("use");
            gp.getMethod("set", String.class, float.class);
            gp.getMethod("set", String.class, float.class, float.class, float.class);
            gp.getMethod("setInt", String.class, int.class);
            gp.getMethod("links");
            cls("viewpoint.render.FrameUniforms");
        });

        // The camera accessors below name these fields directly, so without this probe a missing
        // field would throw at their first call.
        cameraOk = check("camera state", () -> {
            cls("viewpoint.core.View").getField("enabled");
            cls("viewpoint.core.View").getField("thirdPerson");
            cls("viewpoint.input.FreeCam").getField("active");
            cls("viewpoint.input.Look").getField("pitch");
            cls("viewpoint.input.Look").getField("yaw");
        });
    }

    /**
     * Reads the map from the given FlashShadow object, then its lens array, and returns that array
     * reference itself.
     */
    static float[] beamLens(Object on) throws IllegalAccessException {
        return (float[]) mvLens.get(fsMap.get(on));
    }

    static float[] beamDir(Object on) throws IllegalAccessException {
        return (float[]) mvDir.get(fsMap.get(on));
    }

    /**
     * Catching Throwable also covers linkage errors such as NoClassDefFoundError, so one failing
     * probe cannot abort init() and the probes after it.
     */
    private static boolean check(String name, Probe probe) {
        try {
            probe.run();
            return true;
        } catch (Throwable t) {
            TLLog.warn("Viewpoint does not expose what '" + name + "' needs ("
                + t + "). That feature stays off; everything else keeps working.");
            return false;
        }
    }

    private static Field declared(Class<?> owner, String name)
            throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * initialize=false loads the class without running its static initialisers; the thread's
     * context loader is tried only when this class's own loader cannot find the name.
     */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name, false, TLVP.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        }
    }

    /* -------- camera: bare reads, gated on the camera probe -------- */

    public static boolean firstPerson() {
        // Returns before any View field is touched, so a missing camera surface is never linked
        // here.
        if (!cameraOk) return false;
        return View.enabled && !View.thirdPerson && !FreeCam.active;
    }
    public static boolean viewEnabled() { return cameraOk && View.enabled; }
    public static boolean thirdPerson() { return cameraOk && View.thirdPerson; }
    public static boolean freeCam()     { return cameraOk && FreeCam.active; }
    public static float yaw()   { return cameraOk ? Look.yaw   : 0f; }
    public static float pitch() { return cameraOk ? Look.pitch : 0f; }

    /* -------- meter inputs -------- */

    /** Viewpoint's own iris flag; false when it cannot be read. */
    public static boolean irisDrawn() {
        try {
            // getBoolean(null) reads a static field; a null handle or any reflective failure gives
            // false.
            return wrIris != null && wrIris.getBoolean(null);
        } catch (Throwable t) { return false; }
    }

    /**
     * Aim-down-sights progress from Project Viewpoint ADS, 0..1, or 0 when that
     * mod is absent. pvads.Sight.progress() is looked up once; it is read once
     * per frame, memoised against the frame id.
     */
    private static Method sightProgress;
    /**
     * Long.MIN_VALUE makes the first call miss the cache unless frameId() itself returns that
     * value.
     */
    private static long adsFrame = Long.MIN_VALUE;
    private static float adsLast;
    private static boolean sightChecked;

    public static float adsProgress() {
        // The lookup is tried only once; after a miss every later call returns 0 without searching
        // again.
        if (!sightChecked) {
            sightChecked = true;
            try {
                sightProgress = cls("pvads.Sight").getMethod("progress");
                TLLog.info("Project Viewpoint ADS found: weapon lights line up with "
                    + "the sights, the scope picture shares the exposure");
            } catch (Throwable t) { sightProgress = null; }
        }
        if (sightProgress == null) return 0f;
        long frame = TLMeter.frameId();
        if (frame == adsFrame) return adsLast;
        try {
            float p = ((Number) sightProgress.invoke(null)).floatValue();
            // Clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0; NaN or infinity becomes 0.
            adsLast = Float.isFinite(p) ? Math.max(0f, Math.min(1f, p)) : 0f;
        } catch (Throwable t) {
            adsLast = 0f;
        }
        // Recorded even when the call failed, so a throwing method is invoked at most once per
        // frame.
        adsFrame = frame;
        return adsLast;
    }

    /** Active Viewpoint asset-pack name, or "?" when it cannot be read. */
    public static String packName() {
        try { return GlProgram.pack().pack.name; }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Unlike Runnable, this lets probe lambdas throw checked exceptions such as
     * ClassNotFoundException and NoSuchFieldException.
     */
    private interface Probe { void run() throws Throwable; }
}
