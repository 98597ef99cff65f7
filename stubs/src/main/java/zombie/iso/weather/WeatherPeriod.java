// Stand-in for Project Zomboid: the weather period in progress and its stages.
package zombie.iso.weather;

import java.util.ArrayList;

public class WeatherPeriod {
    public boolean running, thunderStorm, tropicalStorm, blizzard;
    public float currentStrength;
    public final ArrayList<WeatherStage> stages = new ArrayList<>();

    public boolean isRunning() {
        return running;
    }

    public boolean isThunderStorm() {
        return thunderStorm;
    }

    public boolean isTropicalStorm() {
        return tropicalStorm;
    }

    public boolean isBlizzard() {
        return blizzard;
    }

    public float getCurrentStrength() {
        return currentStrength;
    }

    public ArrayList<WeatherStage> getWeatherStages() {
        return stages;
    }

    /** One stage of the period: its kind and its start in world-age hours. */
    public static class WeatherStage {
        public final int stageID;
        public final double stageStart;

        public WeatherStage(int stageID, double stageStart) {
            this.stageID = stageID;
            this.stageStart = stageStart;
        }

        public int getStageID() {
            return stageID;
        }

        public double getStageStart() {
            return stageStart;
        }
    }
}
