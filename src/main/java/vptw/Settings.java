/*
 * Holds the switches and levels the weather effects read, each one a static volatile field so a
 * write on one thread is seen by readers on another. Two helpers turn the precipitation and haze
 * levels into strength factors, and levels outside the documented range still give a defined
 * factor.
 */
package vptw;

/**
 * Live settings read by the weather effects.
 */
public final class Settings {
    public static volatile boolean enabled = true;
    public static volatile int quality = 2;
    /** 0 off, 1 reduced, 2 full */
    public static volatile int precipitation = 2;
    public static volatile boolean wind = true;
    public static volatile boolean wetSurfaces = true;
    /** 0 off, 1 half, 2 normal, 3 strong */
    public static volatile int haze = 2;
    public static volatile boolean lightning = true;
    public static volatile float lightningBrightness = 1f;
    public static volatile boolean cloudFlashes = true;
    public static volatile float thunderVolume = 0.8f;

    public static volatile boolean drips = true;
    public static volatile boolean rings = true;
    public static volatile boolean debris = true;
    public static volatile boolean breath = true;
    public static volatile boolean footsteps = true;
    public static volatile boolean bolts = true;
    public static volatile boolean rainbows = true;
    public static volatile boolean fogBanks = true;
    public static volatile boolean seasonal = true;
    public static volatile boolean stormSky = true;
    public static volatile boolean profiles = true;
    public static volatile boolean hail = true;
    public static volatile boolean blizzard = true;
    public static volatile boolean windows = true;
    /** windshield effects in vehicles, wipers included */
    public static volatile boolean windshield = true;
    /** automatic wiper control when no mode is forced */
    public static volatile boolean autoWipers = true;
    public static volatile boolean lightningShadows = true;
    public static volatile boolean snowCover = true;
    public static volatile boolean farWeather = true;
    public static volatile boolean weatherLights = true;
    public static volatile boolean usePack = true;
    public static volatile boolean packFollows = true;
    public static volatile boolean weatherHalfRes = true;
    public static volatile boolean footprints = true;
    public static volatile boolean playerSnow = true;
    public static volatile boolean carSnow = true;
    public static volatile boolean snowDrifts = true;
    public static volatile boolean tracks = true;
    /** puddles; needs wet surfaces switched on */
    public static volatile boolean water = true;
    public static volatile boolean wetPlayers = true;
    public static volatile boolean wetCars = true;
    public static volatile boolean steam = true;
    public static volatile boolean nightSky = true;
    public static volatile boolean skyEvents = true;
    public static volatile boolean skyTraffic = true;
    public static volatile boolean skyOptics = true;
    public static volatile boolean stormLights = true;
    public static volatile boolean softShadows = true;
    public static volatile boolean contactShadows = true;
    public static volatile boolean leafShadows = true;
    public static volatile boolean groundMap = true;
    public static volatile boolean debug = false;

    /**
     * Maps the level to a factor: 0 or below gives 0, 1 gives 0.55, and any level of 2 or more
     * gives 1, so 5 acts like 2.
     */
    public static float precipStrength() {
        int p = precipitation;
        return p <= 0 ? 0f : p == 1 ? 0.55f : 1f;
    }

    /**
     * The level is a multiplier: level 3 gives 1.5, half again the normal 1.
     */
    public static float hazeStrength() {
        switch (haze) {
            case 0:
                return 0f;
            case 1:
                return 0.5f;
            case 3:
                return 1.5f;
            // Level 2 and any undocumented level, such as -1 or 4, fall through to the normal
            // factor of 1.
            case 2:
            default:
                return 1f;
        }
    }

    /**
     * All state is static, so the class is never instantiated.
     */
    private Settings() {
    }
}
