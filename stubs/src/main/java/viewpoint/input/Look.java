// Stand-in for Project Viewpoint: where the player looks, radians (yaw 0 along world +x, pitch up positive).
package viewpoint.input;

public class Look {
    public static float pitch;
    public static float yaw;
}
