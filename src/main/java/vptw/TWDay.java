package vptw;

import viewpoint.render.SceneData;

import zombie.GameTime;
import zombie.core.opengl.RenderSettings;
import zombie.erosion.season.ErosionSeason;
import zombie.iso.weather.ClimateManager;

/**
 * The game clock, in solar terms.
 *
 * <p>Two independent levers:
 * <ul>
 * <li><b>The floor:</b> a twilight level for the sky, driven by the sun's
 *     elevation and the weather.</li>
 * <li><b>The clock:</b> the season's hour angle, scaled so the sun's arc
 *     follows the latitude and the day of the year.</li>
 * </ul>
 */
public final class TWDay {

    /** Sun altitude (degrees) -> twilight light level, interpolated linearly
     *  between the knots. TWILIGHT is the altitude, in degrees, taken as the
     *  horizon for the hour angle. */
    static final double TWILIGHT = 0.0;
    /**
     * The knots must rise strictly, and LIGHT must be as long as SUN.
     */
    static final float[] SUN   = {-18, -15, -12,  -9,  -6,  -4,  -2,   0,   2,   4};
    static final float[] LIGHT = {  0, 0.006f, 0.02f, 0.045f, 0.085f, 0.13f, 0.19f, 0.28f, 0.37f, 0.48f};

    static volatile float  lastFloor, lastElevation;
    static volatile int    applied;

    private TWDay() {}

    /**
     * At or below -18 degrees, and for NaN, this returns 0; above 4 it returns 0.48. At -5 it
     * returns halfway between 0.085 and 0.13, which is 0.1075.
     */
    static float twilightLight(float sunHeight) {
        if (sunHeight > SUN[0]) {
            for (int i = 1; i < SUN.length; i++) {
                if (sunHeight <= SUN[i]) {
                    float t = (sunHeight - SUN[i - 1]) / (SUN[i] - SUN[i - 1]);
                    return LIGHT[i - 1] + (LIGHT[i] - LIGHT[i - 1]) * t;
                }
            }
            return LIGHT[LIGHT.length - 1];
        }
        return 0f;
    }

    /**
     * The airSky floor for this sun height and weather. Overcast cuts the
     * twilight level by up to 55%. Up to a strength of 1 the floor scales with
     * the strength; above 1 it blends toward 0.85 of the day-light strength.
     */
    static float floor(float lightStrength, float sunHeight, float weather, float dayLight) {
        // This rejects NaN as well as zero and negative strengths.
        if (!(lightStrength > 0f)) return 0f;
        float twilight = twilightLight(sunHeight)
            * (1f - 0.55f * Math.max(0f, Math.min(1f, weather)));
        if (lightStrength <= 1f) return twilight * lightStrength;
        float target = Math.max(twilight, 0.85f * Math.max(0f, Math.min(1f, dayLight)));
        // With strength 1.5, twilight 0.28 and dayLight 1, the target is 0.85 and the result is
        // 0.28 + 0.57 * 0.5 = 0.565.
        return twilight + (target - twilight) * Math.min(1f, lightStrength - 1f);
    }

    /* -------- the floor, at the source -------- */

    /**
     * Raises the scene's airSkyLevel channels to the twilight floor, tinted by
     * the player's render settings. Only raises, never lowers.
     */
    public static void twilight(Object sceneObj) {
        if (!TLSettings.enabled || !(sceneObj instanceof SceneData)) return;
        float level = TLReal.twilight;
        if (!(level > 0f)) return;
        SceneData sd = (SceneData) sceneObj;
        float[] g = sd.airSkyLevel;
        if (g == null || g.length < 3) return;
        /* clamp before asin; a NaN sun height leaves the sky untouched */
        float sun = Math.max(-1f, Math.min(1f, sd.sunTrueY));
        if (!Float.isFinite(sun)) return;
        float elevation = (float) Math.toDegrees(Math.asin(sun));

        float dayLight = 1f;
        try { dayLight = ClimateManager.getInstance().getDayLightStrength(); }
        catch (Throwable ignored) {}
        float floor = floor(level, elevation, Storm.envOvercast, dayLight);
        lastFloor = floor;
        lastElevation = elevation;
        if (!(floor > 0f)) return;

        /* the player's colour mods, defaulting to neutral when unavailable */
        float rMod = 0.5f, gMod = 0.5f, bMod = 0.5f;
        try {
            RenderSettings.PlayerRenderSettings ps =
                RenderSettings.getInstance().getPlayerSettings(0);
            rMod = ps.getRmod(); gMod = ps.getGmod(); bMod = ps.getBmod();
        } catch (Throwable ignored) {}

        /* max() never lowers a sky that is already brighter than the floor */
        raise(g, 0, 2f * bMod * floor);
        raise(g, 1, 2f * gMod * floor);
        raise(g, 2, 2f * rMod * floor);
    }

    private static void raise(float[] g, int i, float value) {
        float v = Math.max(0f, Math.min(1f, value));
        if (!Float.isFinite(v)) return;
        // The negated test also replaces a NaN channel.
        if (!(g[i] >= v)) g[i] = v;
    }

    /* -------- the clock -------- */

    /**
     * The hour angle for the season's latitude and the current day of the year.
     * Falls back to the engine's own value whenever the feature is off, the
     * inputs are not finite, the day is almost all light or all dark, or the
     * sun never rises or never sets.
     */
    public static double hourAngle(Object season, double timeOfDay, double engineTheta) {
        if (!TLSettings.enabled || !TLReal.gameDay) return engineTheta;
        if (!(season instanceof ErosionSeason)) return engineTheta;
        if (!Double.isFinite(engineTheta) || !Double.isFinite(timeOfDay)) return engineTheta;
        ErosionSeason s = (ErosionSeason) season;
        float hours = s.getDaylight();
        if (!(hours > 0.5f && hours < 23.5f)) return engineTheta;

        double lat = Math.toRadians(s.getLat());
        double decl = TWDay.declination(dayOfYear());
        double scaled = scaled(timeOfDay, s.getDayHighNoon(), daylightHoursOrSame(hours), lat, decl);
        if (Double.isNaN(scaled)) return engineTheta;
        applied++;
        return scaled;
    }

    private static double daylightHoursOrSame(float hours) {
        return hours;
    }

    /**
     * sin(S) = sin(lat)*sin(d) + cos(lat)*cos(d)*cos(H), with S held at the
     * horizon (TWILIGHT), solved for H. Where the sun never rises or never
     * sets the result is NaN, so {@link #hourAngle} falls back to the engine.
     *
     * <p>During daylight the hour angle runs linearly from -H at sunrise to +H
     * at sunset; through the night it continues linearly from +-H to +-pi.
     */
    static double scaled(double theta, double thetaZero, double daylightHours,
                         double lat, double sunDeclination) {
        double horizon = Math.sin(Math.toRadians(TWILIGHT));
        double ha = (horizon - Math.sin(lat) * Math.sin(sunDeclination))
            / (Math.cos(lat) * Math.cos(sunDeclination));
        // Outside (-1, 1) the sun stays above or below the horizon all day, so no hour angle
        // exists.
        if (!(ha > -1 && ha < 1)) return Double.NaN;
        ha = Math.acos(ha);

        double dayHalf  = daylightHours * 0.5;
        double nightHalf = 12.0 - dayHalf;
        double delta = theta - thetaZero;
        // Wraps the offset from noon into [-12, 12] hours; for example, theta 23 with noon at 1
        // gives 22, which becomes -2.
        if (delta > 12.0)  delta -= 24.0;
        if (delta < -12.0) delta += 24.0;

        double fraction = delta / dayHalf;
        if (Math.abs(fraction) <= 1.0) {
            // Daytime maps linearly; with dayHalf 6 and delta 3 the result is ha / 2.
            return fraction * ha;
        }
        double span = Math.max(nightHalf, 0.001);
        // Night ramps from ha at sunset to pi at 12 hours from noon. The 0.001 floor keeps a
        // zero-length night from dividing by zero.
        return Math.signum(delta) * (ha + Math.min(1.0, (Math.abs(delta) - dayHalf) / span) * (Math.PI - ha));
    }

    static double declination(int dayOfYear) {
        // One cosine period spans 365 days; day 172 gives about +23.4 degrees and day 355 about
        // -23.4.
        return Math.toRadians(-23.44 * Math.cos(0.01721420632103996 * (dayOfYear + 10)));
    }

    private static final int[] MONTH_START = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    static int dayOfYear() {
        try {
            GameTime t = GameTime.getInstance();
            int month = Math.max(0, Math.min(11, t.getMonth()));
            return MONTH_START[month] + Math.max(0, t.getDay());
        } catch (Throwable e) {
            // Day 172 is the day of peak declination under declination().
            return 172;
        }
    }
}
