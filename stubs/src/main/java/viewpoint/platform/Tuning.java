// Stand-in for Project Viewpoint: the renderer's tuning values.
package viewpoint.platform;

public class Tuning {
    public static float exposure = 1f;
    public static float rainExposure = 1f;
    public static float flashIntensity = 1f;
}
