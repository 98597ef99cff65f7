// Stand-in for Project Viewpoint: the scene values a frame is drawn with.
package viewpoint.render;

import org.joml.Matrix4f;

/**
 * Render space is centred on the camera: x = camX - world x, z = camY - world y, y = metres up
 * from the camera's floor; origin* turn world positions into it (x = -wx - originX).
 */
public class SceneData {
    public static final int LIGHT_STRIDE = 12;
    public static final int MAX_LIGHTS = 48;
    /** Cells of the wind column under the horizon. */
    public static final int ALONG = 97;

    public double originX, originY, originZ;
    public final Matrix4f projection = new Matrix4f();
    public FarRelief.Lift relief = new FarRelief.Lift();

    // weather
    public float rain, snow, windX, windZ, sheets, gusts, puddles, wetGround, mist, humidity;
    public float fogStart, fogEnd, nearReach, cloudCover, overcast, cloudType, cloudWindX, cloudWindZ;
    public float windCarriedX, windCarriedZ;
    public final float[] coverAlong = new float[ALONG], typeAlong = new float[ALONG], rainAlong = new float[ALONG];
    /** How much of the sky the eye sees, 0 indoors .. 1 in the open. */
    public float eyeSky;
    public float lightning, lightningX, lightningY, lightningZ;

    // sky and light
    public float zenithR, zenithG, zenithB, fogR, fogG, fogB, skyR, skyG, skyB;
    public float daylightR, daylightG, daylightB, sunR, sunG, sunB, sunStrength;
    public float sunX, sunY, sunZ, skySunX, skySunY, skySunZ, sunTrueY, sunSine, night;
    public float skyMoonX, skyMoonY, skyMoonZ, moonFace;
    /** The sky's light level by channel. */
    public final float[] airSkyLevel = new float[3];

    /** The open-sky grid, 64 x 64 squares around the camera (exposure[j * 64 + i], 1 open, 0 roofed);
     *  the camera sits exposureAX, exposureAY squares from its corner. */
    public final float[] exposure = new float[64 * 64];
    public float exposureAX, exposureAY;

    // lamps: 12 floats each (x, y, z, radius, r, g, b, strength, on, 0, rise, level)
    public final float[] lights = new float[MAX_LIGHTS * LIGHT_STRIDE];
    public final long[] lightKeys = new long[MAX_LIGHTS];
    public int lightCount;
    /** Planted torches: 11 floats each (x, y, z, range, dx, dy, dz, cos, r, g, b). */
    public final float[] torches = new float[8 * 11];
    public int torchCount;
    public final SpotDraws spots = new SpotDraws();
    public final ModelDraws models = new ModelDraws();
}
