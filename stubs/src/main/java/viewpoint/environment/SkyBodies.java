// Stand-in for Project Viewpoint: the sun's place in the sky.
package viewpoint.environment;

import zombie.erosion.season.ErosionSeason;

public class SkyBodies {
    /** The sun's hour angle, radians: 0 at the season's noon, +-pi at midnight. */
    public static double hourAngle(ErosionSeason season, double timeOfDay) {
        return (timeOfDay - season.getDayHighNoon()) / 12.0 * Math.PI;
    }
}
