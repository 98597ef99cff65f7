// Stand-in for Project Viewpoint: the weather of the scene, from the game's climate.
package viewpoint.environment;

import java.util.Arrays;

import viewpoint.render.SceneData;
import zombie.iso.weather.ClimateManager;

public class Atmosphere {
    /** Rain or snow, wind, clouds, fog and the sky's colours. */
    public static void apply(SceneData s) {
        ClimateManager c = ClimateManager.getInstance();
        float p = clamp(c.precipitationIntensity), cloud = clamp(c.getCloudIntensity()), fog = clamp(c.getFogIntensity());
        s.rain = c.precipitationIsSnow ? 0f : p;
        s.snow = c.precipitationIsSnow ? p : 0f;
        // wind in m/s (15 at full strength) toward windAngle (degrees, world x/y); render space mirrors x and y
        float w = clamp(c.getWindIntensity()), a = (float) Math.toRadians(c.windAngle);
        s.windX = -15f * w * (float) Math.cos(a);
        s.windZ = -15f * w * (float) Math.sin(a);
        s.cloudWindX = s.windX;
        s.cloudWindZ = s.windZ;
        s.sheets = 0.6f * s.rain;
        s.gusts = 0.5f * w;
        s.cloudCover = cloud;
        s.overcast = Math.min(1f, 0.8f * cloud + 0.2f * p);
        s.cloudType = cloud * (0.5f + 0.5f * p);
        Arrays.fill(s.coverAlong, cloud);
        Arrays.fill(s.typeAlong, s.cloudType);
        Arrays.fill(s.rainAlong, p);
        s.humidity = clamp(c.getHumidity());
        s.wetGround = Math.min(1f, 1.5f * s.rain);
        s.puddles = 0.5f * s.rain;
        s.fogStart = 60f + (2f - 60f) * fog;
        s.fogEnd = 400f + (25f - 400f) * fog;
        s.nearReach = 0.5f * s.fogEnd;
        s.mist = 0.5f * fog;
        s.lightning = 0f;
        s.sunStrength *= 1f - 0.85f * cloud;
        // zenith and horizon from day to night, greyed by cloud
        float day = smooth(-0.1f, 0.15f, s.sunSine), grey = 0.7f * cloud;
        s.zenithR = mix(0.005f, mix(0.25f, 0.45f, grey), day);
        s.zenithG = mix(0.008f, mix(0.45f, 0.47f, grey), day);
        s.zenithB = mix(0.02f, mix(0.85f, 0.5f, grey), day);
        s.fogR = mix(0.01f, 0.7f, day) * (1f - 0.3f * cloud);
        s.fogG = mix(0.012f, 0.74f, day) * (1f - 0.3f * cloud);
        s.fogB = mix(0.02f, 0.8f, day) * (1f - 0.3f * cloud);
        s.airSkyLevel[0] = mix(0.02f, 0.8f, day) * (1f - 0.4f * cloud);
        s.airSkyLevel[1] = mix(0.025f, 0.85f, day) * (1f - 0.4f * cloud);
        s.airSkyLevel[2] = mix(0.05f, 0.9f, day) * (1f - 0.4f * cloud);
    }

    static float clamp(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static float smooth(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0));
        return t * t * (3f - 2f * t);
    }
}
