// Stand-in for True Weathers - Gameplay (the companion mod): its regional weather, cells drifting with the wind.
package vtwg;

import java.util.ArrayList;
import java.util.List;

import zombie.GameTime;
import zombie.iso.weather.ClimateManager;

public class Regions {
    /**
     * The weather cells, each: centre x, y (world squares) at world age hours, radius (squares), precipitation, fog
     * (0..1). The example places them; an empty map is no regional weather.
     */
    public static final List<double[]> cells = new ArrayList<>();

    /** Whether the map has weather cells. */
    public static boolean active() {
        return !cells.isEmpty();
    }

    /** Precipitation at a world point, from the cells over it falling off to their edge: scale at the strongest. */
    public static float precipAt(float x, float y, float scale) {
        float strongest = mapPrecip();
        return strongest > 0f ? scale * at(x, y, 4) / strongest : 0f;
    }

    /** Fog cover at a world point, as precipAt. */
    public static float fogAt(float x, float y, float scale) {
        float strongest = mapFog();
        return strongest > 0f ? scale * at(x, y, 5) / strongest : 0f;
    }

    /** The map's strongest precipitation. */
    public static float mapPrecip() {
        return strongest(4);
    }

    /** The map's strongest fog. */
    public static float mapFog() {
        return strongest(5);
    }

    /** Snow when the game's precipitation is snow. */
    public static boolean snowing() {
        return ClimateManager.getInstance().precipitationIsSnow;
    }

    /** Where the cells drift to: the game's wind angle, radians in world x/y. */
    public static float driftAngle() {
        return (float) Math.toRadians(ClimateManager.getInstance().windAngle);
    }

    // the largest of the cells' value k at the point, each cell moved along the wind for the game hours since it was
    // placed, at 15 squares a second in full wind, and fading smoothly from its centre to its edge
    private static float at(float x, float y, int k) {
        ClimateManager c = ClimateManager.getInstance();
        double a = driftAngle(), now = GameTime.getInstance().getWorldAgeHours();
        float most = 0f;
        for (double[] cell : cells) {
            double moved = c.getWindIntensity() * 15.0 * 3600.0 * (now - cell[2]);
            double d = Math.hypot(x - cell[0] - Math.cos(a) * moved, y - cell[1] - Math.sin(a) * moved);
            float t = (float) Math.max(0.0, 1.0 - d / cell[3]);
            most = Math.max(most, (float) cell[k] * t * t * (3f - 2f * t));
        }
        return most;
    }

    private static float strongest(int k) {
        float most = 0f;
        for (double[] cell : cells) most = Math.max(most, (float) cell[k]);
        return most;
    }
}
