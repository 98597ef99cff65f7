/*
 * Checks once, by reflection, which parts of Viewpoint's API are present and records each result
 * in a public flag, so other code can test a flag before touching that part. init runs the probes
 * through check, which turns any Throwable into a logged warning and false. Some probes run only
 * when an earlier flag is already true, so a failed probe also turns off the features that build
 * on it. Probes that succeed keep private Field handles, which the accessors below use to read
 * private or static state, giving 0, false or null when a handle is absent or a read fails.
 */
package vptw;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import viewpoint.platform.GlProgram;
import viewpoint.render.FrameContext;

/**
 * Probes Viewpoint's classes by name once. A miss does not throw: it logs and that one feature stays off.
 */
public final class VP {

    public static final float S = 2.4494896F;

    /**
     * Each flag stays false until init sets it, and is false when its probe threw or its
     * prerequisite flag was false.
     */
    public static boolean sceneOk;
    public static boolean tuningOk;
    public static boolean daylightOk;
    public static boolean uniformsOk;
    public static boolean overlayOk;
    public static boolean cameraOk;

    /** Rain on vehicle glass. */
    public static boolean vehicleGlassOk;

    /**
     * Set inside the overlay probe, before that probe's later checks run; frame() and irisDrawn()
     * test these handles, not overlayOk.
     */
    private static Field worldFrame;
    private static Field worldIrisDrawn;
    private static Field frameContextDrawFbo;
    private static Field frameContextViewport;

    public static boolean targetsOk;
    private static Field worldTargets;
    private static Field targetDepth;
    private static Field targetFarDepth;
    private static Field targetNormal;
    private static Field targetAlbedo;
    private static Field targetVelocity;

    public static void init() {
        // Only existence is checked: getField throws NoSuchFieldException for a missing or
        // non-public field, and that exception is what turns the feature off.
        sceneOk = check("scene feed", () -> {
            Class<?> sc = cls("viewpoint.render.SceneData");
            for (var f : new String[] {"rain", "snow", "windX", "windZ", "sheets", "gusts", "puddles",
                    "wetGround", "mist", "fogStart", "fogEnd", "nearReach", "lightning", "lightningX",
                    "lightningY", "lightningZ", "eyeSky", "zenithR", "zenithG", "zenithB", "fogR",
                    "fogG", "fogB", "cloudCover", "humidity", "night", "sunStrength"}) {
                sc.getField(f);
            }
            // getMethod matches parameter types exactly, so apply must take a single SceneData.
            cls("viewpoint.environment.Atmosphere").getMethod("apply", sc);
        });

        tuningOk = check("rain streak shaping", () -> cls("viewpoint.platform.Tuning").getField("rainExposure"));

        daylightOk = check("lightning world flash", () -> {
            Class<?> sc = cls("viewpoint.render.SceneData");
            for (var f : new String[] {"skyR", "skyG", "skyB", "daylightR", "daylightG", "daylightB"}) {
                sc.getField(f);
            }
            cls("viewpoint.light.Daylight").getMethod("snapshot", sc);
        });

        uniformsOk = check("shader uniform API", () -> {
            Class<?> prog = cls("viewpoint.platform.GlProgram");
            prog.getMethod("forEach", Consumer.class);
            prog.getMethod("has", String.class);
            prog.getMethod("use");
            prog.getMethod("set", String.class, float.class);
            prog.getMethod("setInt", String.class, int.class);
            prog.getMethod("links");
            cls("viewpoint.render.FrameUniforms");
        });

        cameraOk = check("camera state", () -> {
            cls("viewpoint.core.View").getField("enabled");
            cls("viewpoint.core.View").getField("thirdPerson");
            cls("viewpoint.input.FreeCam").getField("active");
            cls("viewpoint.input.Look").getField("pitch");
            cls("viewpoint.input.Look").getField("yaw");
        });

        // The && short-circuits: when uniformsOk is false this probe is not run and no warning is
        // logged for it.
        vehicleGlassOk = uniformsOk && check("rain on vehicle glass", () -> {
            // Shaders.read must return the shader source as a String.
            boolean read = false;
            // Declared methods are scanned by name and return type instead of using getMethod, so
            // read is accepted whatever its parameters and even if it is not public.
            for (java.lang.reflect.Method m : cls("viewpoint.platform.Shaders").getDeclaredMethods()) {
                if (m.getName().equals("read") && m.getReturnType() == String.class) read = true;
            }
            if (!read) throw new NoSuchMethodException("Shaders.read");

            // Vehicle draws, their capture hook and the material hook on the vehicle pass.
            Class<?> md = cls("viewpoint.render.ModelDraws");
            // getDeclaredField accepts a non-public material field, while vehicles must be public.
            md.getDeclaredField("material");
            md.getField("vehicles");
            boolean capture = false;
            // Any declared capture taking three parameters counts, whatever their types.
            for (java.lang.reflect.Method m : cls("viewpoint.models.VehicleCapture").getDeclaredMethods()) {
                if (m.getName().equals("capture") && m.getParameterCount() == 3) capture = true;
            }
            if (!capture) throw new NoSuchMethodException("VehicleCapture.capture");
            boolean gate = false;
            for (java.lang.reflect.Method m : cls("viewpoint.render.VehiclePass").getDeclaredMethods()) {
                if (m.getName().equals("material") && m.getParameterCount() == 3) gate = true;
            }
            if (!gate) throw new NoSuchMethodException("VehiclePass.material");
            // Camera position on the frame.
            Class<?> fr = cls("viewpoint.core.Frame");
            fr.getField("camX");
            fr.getField("camY");
            fr.getField("camZ");
        });

        // Requires cameraOk; when that is false this probe, and through it the targets probe,
        // never runs, so the handles it would store stay null.
        overlayOk = cameraOk && check("world details", () -> {
            Class<?> wr = cls("viewpoint.render.WorldRenderer");
            worldFrame = wr.getDeclaredField("frame");
            // setAccessible lets these private static fields be read later with get(null).
            worldFrame.setAccessible(true);
            worldIrisDrawn = wr.getDeclaredField("irisDrawn");
            worldIrisDrawn.setAccessible(true);
            wr.getMethod("drawWeather", cls("viewpoint.render.SceneData"),
                    float.class, float.class, float.class);
            wr.getMethod("bindTarget");
            // FrameContext must carry the matrices, the height and the eye position.
            Class<?> fc = cls("viewpoint.render.FrameContext");
            for (var f : new String[] {"viewProjection", "invViewProjection", "view", "height",
                    "eyeX", "eyeY", "eyeZ"}) {
                fc.getField(f);
            }
            // The output draw fbo and viewport are private and read reflectively.
            frameContextDrawFbo = fc.getDeclaredField("outputDrawFbo");
            frameContextDrawFbo.setAccessible(true);
            frameContextViewport = fc.getDeclaredField("viewport");
            frameContextViewport.setAccessible(true);
        });

        // Stores the Targets field handles; velocity is looked up after this probe so its absence
        // does not turn the feature off.
        targetsOk = overlayOk && check("snow cover and weather to the horizon", () -> {
            worldTargets = cls("viewpoint.render.WorldRenderer").getDeclaredField("targets");
            worldTargets.setAccessible(true);
            Class<?> tg = cls("viewpoint.render.Targets");
            targetDepth = tg.getField("depth");
            targetFarDepth = tg.getField("farDepth");
            targetNormal = tg.getField("normal");
            targetAlbedo = tg.getField("albedo");
            Class<?> fr = cls("viewpoint.render.FrameContext");
            fr.getField("farNear");
            fr.getField("farFar");
        });
        if (targetsOk) {
            // velocity is optional; when it is missing it stays null.
            try {
                // Uses a declared lookup with setAccessible, unlike the other target fields, so a
                // non-public velocity field is still readable.
                targetVelocity = cls("viewpoint.render.Targets").getDeclaredField("velocity");
                targetVelocity.setAccessible(true);
            } catch (Throwable t) {
                targetVelocity = null;
            }
        }
    }

    /**
     * A Viewpoint render target: 0 depth, 1 far depth, 2 normal, 3 albedo, otherwise velocity.
     * 0 when the target is not available.
     */
    public static int target(int field) {
        // Example: target(2) with the probe passed and a live Targets object returns its normal
        // int; target(7) falls through to velocity and returns 0 when velocity was not found. A
        // null Targets object or any failed read also gives 0.
        if (!targetsOk) return 0;
        try {
            Object t = worldTargets.get(null);
            if (t == null) return 0;
            Field f = field == 0 ? targetDepth : field == 1 ? targetFarDepth
                    : field == 2 ? targetNormal : field == 3 ? targetAlbedo : targetVelocity;
            return f == null ? 0 : f.getInt(t);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static boolean check(String what, Probe p) {
        try {
            // Catching Throwable, not just Exception, also covers linkage errors such as
            // NoClassDefFoundError raised while resolving a class.
            p.run();
            return true;
        } catch (Throwable t) {
            Log.warn("Viewpoint does not expose what '" + what + "' needs (" + t
                    + "). That feature stays off; Viewpoint's own weather is unchanged.");
            return false;
        }
    }

    /** Tries this class's loader first, then the thread's context loader. */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        try {
            // initialize is false so probing a class does not run its static initializer; the
            // context loader is the fallback when this class's own loader cannot see Viewpoint.
            return Class.forName(name, false, VP.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        }
    }

    public static boolean firstPerson() {
        // cameraOk is tested first so the direct reads of View, FreeCam and Look are skipped when
        // the camera probe failed.
        return cameraOk && View.enabled && !View.thirdPerson && !FreeCam.active;
    }

    public static boolean viewEnabled() {
        return cameraOk && View.enabled;
    }

    public static boolean thirdPerson() {
        return cameraOk && View.thirdPerson;
    }

    public static float pitch() {
        return cameraOk ? Look.pitch : 0f;
    }

    public static float yaw() {
        return cameraOk ? Look.yaw : 0f;
    }

    /** The world frame, or null when it is not available. */
    public static Object frame() {
        try {
            // Returns whatever the static field holds, or null when the read throws.
            return worldFrame == null ? null : worldFrame.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Viewpoint's irisDrawn flag; false when it cannot be read. */
    public static boolean irisDrawn() {
        try {
            return worldIrisDrawn != null && worldIrisDrawn.getBoolean(null);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The fbo Viewpoint carries at FrameContext.outputDrawFbo. */
    public static int outputDrawFbo(Object fctx) throws IllegalAccessException {
        // Unguarded: this needs the overlay probe to have stored the handle; otherwise the null
        // handle throws NullPointerException to the caller.
        return frameContextDrawFbo.getInt(fctx);
    }

    /** The viewport Viewpoint carries at FrameContext.viewport. */
    public static int[] viewport(Object fctx) throws IllegalAccessException {
        // Same precondition as outputDrawFbo; a stored value that is not an int[] throws
        // ClassCastException.
        return (int[]) frameContextViewport.get(fctx);
    }

    /** The scene the current frame carries, or null when there is no frame. */
    public static Object frameScene() {
        Object f = frame();
        // The cast assumes the world frame object is a FrameContext.
        return f == null ? null : ((FrameContext) f).scene;
    }

    private static java.lang.reflect.Method sightProgress;
    private static boolean sightChecked;

    public static float adsProgress() {
        // sightChecked is set before the lookup, so a missing pvads.Sight is probed only once and
        // the info line logs at most once.
        if (!sightChecked) {
            sightChecked = true;
            try {
                sightProgress = cls("pvads.Sight").getMethod("progress");
                Log.info("Project Viewpoint ADS found");
            } catch (Throwable t) {
                sightProgress = null;
            }
        }
        if (sightProgress == null) return 0f;
        try {
            // progress may return any Number, which floatValue converts; a failed invoke or a null
            // result gives 0.
            return ((Number) sightProgress.invoke(null)).floatValue();
        } catch (Throwable t) {
            return 0f;
        }
    }

    public static String packName() {
        try {
            // Any failure while reaching the name, including a null along the chain, yields "?".
            return GlProgram.pack().pack.name;
        } catch (Throwable t) {
            return "?";
        }
    }

    private VP() {}

    @FunctionalInterface
    private interface Probe {
        void run() throws Throwable;
    }
}
