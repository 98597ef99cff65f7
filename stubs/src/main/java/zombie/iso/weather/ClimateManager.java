// Stand-in for Project Zomboid: the climate, holding the weather the example sets.
package zombie.iso.weather;

import zombie.characters.IsoGameCharacter;
import zombie.erosion.season.ErosionSeason;

public class ClimateManager {
    private static final ClimateManager instance = new ClimateManager();

    /** Intensities 0..1; temperature in degrees C. */
    public float windIntensity, cloudIntensity, humidity = 0.5f, dayLightStrength = 1f, fogIntensity, snowFracNow;
    public float temperature = 15f;
    /** What falls (0..1), whether it is snow, and where the wind blows to (degrees, world x/y). */
    public float precipitationIntensity;
    public boolean precipitationIsSnow;
    public float windAngle;
    public boolean thunderStorming;
    public WeatherPeriod weatherPeriod = new WeatherPeriod();
    public final ThunderStorm thunderStorm = new ThunderStorm();
    public final ErosionSeason season = new ErosionSeason();

    public static ClimateManager getInstance() {
        return instance;
    }

    public WeatherPeriod getWeatherPeriod() {
        return weatherPeriod;
    }

    public float getWindIntensity() {
        return windIntensity;
    }

    public boolean getIsThunderStorming() {
        return thunderStorming;
    }

    public float getCloudIntensity() {
        return cloudIntensity;
    }

    public float getHumidity() {
        return humidity;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getDayLightStrength() {
        return dayLightStrength;
    }

    public float getFogIntensity() {
        return fogIntensity;
    }

    public float getSnowFracNow() {
        return snowFracNow;
    }

    public ErosionSeason getSeason() {
        return season;
    }

    public ThunderStorm getThunderStorm() {
        return thunderStorm;
    }

    /** The air a character feels: colder in wind. */
    public float getAirTemperatureForCharacter(IsoGameCharacter character) {
        return temperature - 4f * windIntensity;
    }
}
