// Stand-in for Project Viewpoint: Viewpoint's own eye adaptation, off here: no correction.
package viewpoint.render;

public class EyeMeter {
    private static float correction;
}
