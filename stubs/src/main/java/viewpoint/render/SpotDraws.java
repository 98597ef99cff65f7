// Stand-in for Project Viewpoint: the spot lights of a frame: car lamps and the player's flashlight.
package viewpoint.render;

public class SpotDraws {
    public static final int STRIDE = 24;

    /** 24 floats a lamp: x, y, z, dx, dy, dz, cos, kind (1 head, 2 rear), r, g, b, length. */
    public final float[] lamps = new float[16 * STRIDE];
    public int lampCount;
    public boolean flashOn;
    public float flashStrength, flashRange, flashCos;
}
