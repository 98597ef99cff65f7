// Stand-in for Project Zomboid: the game clock, holding what the example sets.
package zombie;

public class GameTime {
    private static final GameTime instance = new GameTime();

    /** Hour of the day 0..24, day of the month (0-based), month 0..11, year. */
    public float timeOfDay = 12f;
    public int day;
    public int month = 6;
    public int year = 1993;
    /** Hours since the world began. */
    public double worldAgeHours;

    public static GameTime getInstance() {
        return instance;
    }

    public float getTimeOfDay() {
        return timeOfDay;
    }

    public int getDay() {
        return day;
    }

    public int getDayPlusOne() {
        return day + 1;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public double getWorldAgeHours() {
        return worldAgeHours;
    }

    public double getWorldAgeDaysSinceBegin() {
        return worldAgeHours / 24.0;
    }

    /** No server here: the shift is never set. */
    public static boolean getServerTimeShiftIsSet() {
        return false;
    }

    public static long getServerTime() {
        return System.nanoTime();
    }
}
