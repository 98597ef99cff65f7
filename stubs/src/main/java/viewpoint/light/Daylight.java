// Stand-in for Project Viewpoint: the sky's and the ambient light's colour.
package viewpoint.light;

import viewpoint.render.SceneData;

public class Daylight {
    public static void snapshot(SceneData s) {
        float day = s.sunSine < -0.1f ? 0f : s.sunSine > 0.15f ? 1f : (s.sunSine + 0.1f) / 0.25f;
        float dim = 1f - 0.3f * s.cloudCover;
        s.daylightR = (0.02f + 0.48f * day) * dim;
        s.daylightG = (0.025f + 0.525f * day) * dim;
        s.daylightB = (0.05f + 0.55f * day) * dim;
        s.skyR = 0.5f * (s.zenithR + s.fogR);
        s.skyG = 0.5f * (s.zenithG + s.fogG);
        s.skyB = 0.5f * (s.zenithB + s.fogB);
    }
}
