package vptw;

/**
 * Runtime settings.
 */
public final class TLSettings {

    /** Master switch. */
    public static volatile boolean enabled = true;

    /** How much of the measured exposure reaches the pack, 0 to 3. 0 disables the adaptation only. */
    public static volatile int adaptation = 2;

    /** Adaptation speed multiplier. */
    public static volatile float adaptationSpeed = 1.0f;

    /** 0 freeze, 1 55%, 2 full. */
    public static volatile int flashMotion = 2;

    public static volatile boolean weaponAlign = true;

    public static volatile boolean headlamps = true;

    public static volatile boolean fireFlicker = true;
    public static volatile boolean stormSag = true;

    /** False pins the source tint neutral. */
    public static volatile boolean colourTemperatures = true;

    /** Debug view index passed to the shaders; 0 off. */
    public static volatile int debugView = 0;

    public static volatile boolean lampsFollowView = true;

    public static volatile boolean lampDebug = false;

    public static volatile boolean debug = false;

    /**
     * Levels 1, 2 and 3 give 0.35, 0.55 and 0.75. Any other value, out-of-range ones included,
     * gives 0.
     */
    static float strength() {
        switch (adaptation) {
            case 1:  return 0.35f;
            case 2:  return 0.55f;
            case 3:  return 0.75f;
            default: return 0.0f;
        }
    }

    /** Lower bound on the adaptation gain. */
    static float minAdapt() {
        // Levels 0 and 2 share the bounds 0.6..2.3. Anything 3 or above uses 0.45..3.2.
        return adaptation >= 3 ? 0.45f : (adaptation == 1 ? 0.75f : 0.6f);
    }

    static float maxAdapt() {
        return adaptation >= 3 ? 3.2f : (adaptation == 1 ? 1.6f : 2.3f);
    }

    static float motionScale() {
        // Any value of 2 or more counts as full motion.
        if (flashMotion <= 0) {
            return 0.0f;
        }
        return flashMotion == 1 ? 0.55f : 1.0f;
    }

    private TLSettings() {
    }
}
