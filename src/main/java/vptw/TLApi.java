/*
 * Exposes static methods to Lua as the table VTLJ. The setters coerce loosely typed Lua arguments
 * through bool, num and clampInt, then write them into static fields of TLSettings, TLReal and
 * TLLog that other classes read. The registration calls pass item types and profile values on to
 * TLProfiles. getState does the reverse and copies current readouts from the feed, meter, rig,
 * flicker and real-light classes into a table the caller supplies.
 */
package vptw;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Lua API (VTLJ) for settings, state readouts and lamp-profile registration.
 */
@Exposer.LuaClass(name = "VTLJ")
public final class TLApi {

    private TLApi() {}

    public static String version() { return "3.21.4"; }

    /** True while the scene feed is enabled and has not failed. */
    public static Boolean ready() { return TLVP.feedOk && !TLFeed.failed(); }

    /** Resets the feed's cached state. */
    public static void reset() { TLFeed.reset(); }

    /** Missing or wrongly typed arguments take the defaults. */
    public static void setSettings(Object enabled, Object adaptation, Object speed,
                                   Object flashMotion, Object weaponAlign, Object headlamps,
                                   Object fire, Object temperatures, Object debugView,
                                   Object debug) {
        // Every field is written on each call, so an omitted or wrongly typed argument resets that
        // setting to its default rather than keeping its previous value.
        TLSettings.enabled = bool(enabled, true);
        // Fractional values are rounded, then clamped: 2.6 becomes 3, 7 becomes 3 and -1 becomes
        // 0.
        TLSettings.adaptation = clampInt(num(adaptation, 2), 0, 3);
        // Unlike the integer settings, this one is clamped without rounding: 5 becomes 3.0, 0.1
        // becomes 0.25, and a non-finite value takes the default 1.0.
        TLSettings.adaptationSpeed = (float) Math.max(0.25, Math.min(3.0, num(speed, 1.0)));
        TLSettings.flashMotion = clampInt(num(flashMotion, 2), 0, 2);
        TLSettings.weaponAlign = bool(weaponAlign, true);
        TLSettings.headlamps = bool(headlamps, true);
        TLSettings.fireFlicker = bool(fire, true);
        TLSettings.colourTemperatures = bool(temperatures, true);
        TLSettings.debugView = clampInt(num(debugView, 0), 0, 3);
        TLSettings.debug = bool(debug, false);
        // The logger's flag is copied here, so debug logging follows the setting as soon as it is
        // applied.
        TLLog.debug = TLSettings.debug;
    }

    /** Carried-lamp placement controls. */
    public static void setLampOptions(Object followView, Object debug) {
        TLSettings.lampsFollowView = bool(followView, true);
        TLSettings.lampDebug = bool(debug, false);
    }

    /**
     * Real-light tuning.
     * @param brightness head-lamp output multiplier, clamped to 1..10
     * @param reach head-lamp radius multiplier, clamped to 1..3
     */
    public static void setHeadlights(Object brightness, Object reach) {
        // Non-finite numbers pass this type check and are replaced inside the clamp below. For
        // example, 12 gives 10, NaN gives 4 and 0.5 gives 1.
        double b = brightness instanceof Number ? ((Number) brightness).doubleValue() : 4.0;
        double r = reach instanceof Number ? ((Number) reach).doubleValue() : 2.0;
        TLReal.headBrightness = (float) Math.max(1.0, Math.min(10.0,
                Double.isFinite(b) ? b : 4.0));
        TLReal.headReachK = (float) Math.max(1.0, Math.min(3.0,
                Double.isFinite(r) ? r : 2.0));
    }

    public static void setStormFeatures(Object stormSag) {
        TLSettings.stormSag = bool(stormSag, true);
    }

    /** (fullType, kelvin[, mode]) -> true. */
    public static Boolean registerItemLight(Object fullType, Object kelvin, Object mode) {
        if (!(fullType instanceof String)) return false;
        // A kelvin that is not a finite number becomes 3300. A mode that is not a string is passed
        // on as -1.
        TLProfiles.registerItem((String) fullType, (float) num(kelvin, 3300.0),
                mode instanceof String ? TLProfiles.parseMode((String) mode) : -1);
        // False is returned only when fullType is not a string; otherwise the result is true once
        // registration returns.
        return true;
    }

    /** (fullType[, flicker]) -> true. */
    public static Boolean registerFlicker(Object fullType, Object mode) {
        if (!(fullType instanceof String)) return false;
        // Without a string mode the flicker value passed on is 1.
        TLProfiles.registerFlicker((String) fullType,
                mode instanceof String ? TLProfiles.parseFlicker((String) mode) : 1);
        return true;
    }

    /**
     * Indexed by TLFeed.mode, so the order must match its codes: 0 hand, 1 weapon, 2 head, 3 body.
     */
    private static final String[] MODES = {
        "hand", "weapon", "head", "body"
    };

    /**
     * Fill a Lua table with the current state: meter readouts, feed values,
     * rig state and which parts are working.
     */
    public static Boolean getState(KahluaTable t) {
        // A null table writes nothing and returns false.
        if (t == null) return false;
        t.rawset("enabled", TLSettings.enabled);
        // Kahlua represents Lua numbers as Double, so every numeric readout is widened to double
        // before it is stored.
        t.rawset("adapt", (double) TLMeter.adapt);
        t.rawset("adaptTarget", (double) TLMeter.target);
        t.rawset("measured", (double) TLMeter.measured);
        t.rawset("reference", (double) TLMeter.reference);
        t.rawset("purkinje", (double) TLMeter.purkinje);
        t.rawset("meterSamples", (double) TLMeter.samples);
        t.rawset("overcast", (double) TLFeed.overcast);
        t.rawset("night", (double) TLFeed.night);
        t.rawset("golden", (double) TLFeed.golden);
        t.rawset("wet", (double) TLFeed.wet);
        t.rawset("eyeSky", (double) TLFeed.eyeSky);
        t.rawset("lightning", (double) TLFeed.lightning);
        t.rawset("sunSine", (double) TLFeed.sunSine);
        t.rawset("hasLight", TLFeed.hasLight);
        int m = TLFeed.mode;
        // A mode outside 0..3 is reported as "?" rather than throwing an index error.
        t.rawset("lightMode", m >= 0 && m < MODES.length ? MODES[m] : "?");
        t.rawset("kelvin", (double) TLFeed.kelvin);
        t.rawset("speed", (double) TLFeed.speed);
        t.rawset("sprinting", TLFeed.sprinting);
        t.rawset("aiming", TLFeed.aiming);
        // Aim-down-sights progress and rig offsets.
        t.rawset("ads", (double) TLVP.adsProgress());
        t.rawset("offYaw", (double) TLRig.offYawDeg);
        t.rawset("offPitch", (double) TLRig.offPitchDeg);
        t.rawset("rigApplied", (double) TLRig.applied);
        t.rawset("lying", TLRig.lying);
        t.rawset("flickering", (double) TLFlicker.flickering);
        // View state.
        t.rawset("firstPerson", TLVP.firstPerson());
        t.rawset("thirdPerson", TLVP.thirdPerson());
        t.rawset("view", TLVP.viewEnabled());
        t.rawset("pack", TLVP.packName());
        t.rawset("iris", TLVP.irisDrawn());
        t.rawset("shaderPrograms", (double) TLShaderApi.programs);
        // Each ok flag pairs the part's enable flag in TLVP with that part not having failed, the
        // same test ready() uses for the feed.
        t.rawset("feedOk", TLVP.feedOk && !TLFeed.failed());
        t.rawset("flickerOk", TLVP.lightsOk);
        t.rawset("rigOk", TLVP.flashOk && !TLRig.failed());
        t.rawset("meterOk", TLVP.meterOk && !TLMeter.failed());
        t.rawset("uniformsOk", TLVP.uniformsOk && !TLShaderApi.failed());
        t.rawset("frames", (double) TLFeed.frames);
        // Real point lights.
        t.rawset("headBoosted", (double) TLReal.headBoosted);
        t.rawset("headBrightness", (double) TLReal.headBrightness);
        t.rawset("headReach", (double) TLReal.headReachK);
        t.rawset("realLights", (double) TLReal.amount());
        t.rawset("lightFromModel", TLHand.absValid);
        return true;
    }

    // Lua-boundary coercions: wrong types take the default.
    static boolean bool(Object v, boolean def) {
        // Only a real Boolean counts, so the number 1 or the string "true" yields the default.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    static double num(Object v, double def) {
        if (!(v instanceof Number)) return def;
        double d = ((Number) v).doubleValue();
        // NaN and infinities fall back to the default, just like non-numbers.
        return Double.isFinite(d) ? d : def;
    }

    static int clampInt(double v, int lo, int hi) {
        // Math.round rounds halves upward before the clamp, so 2.5 gives 3 and -0.5 gives 0.
        return (int) Math.max(lo, Math.min(hi, Math.round(v)));
    }
}
