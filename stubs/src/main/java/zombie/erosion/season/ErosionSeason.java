// Stand-in for Project Zomboid: the season: its number, latitude and day length.
package zombie.erosion.season;

public class ErosionSeason {
    /** 1 spring, 2 early summer, 3 late summer, 4 autumn, 5 winter (0 none). */
    public int season = 2;
    public float lat = 38f;
    public float dawn = 6f, dusk = 21f;

    public int getSeason() {
        return season;
    }

    public float getLat() {
        return lat;
    }

    public float getDawn() {
        return dawn;
    }

    public float getDusk() {
        return dusk;
    }

    /** Hours of daylight. */
    public float getDaylight() {
        return dusk - dawn;
    }

    /** The hour of the sun's highest point. */
    public float getDayHighNoon() {
        return (dawn + dusk) * 0.5f;
    }
}
