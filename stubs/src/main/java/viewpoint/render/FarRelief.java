// Stand-in for Project Viewpoint: the far terrain's relief.
package viewpoint.render;

public class FarRelief {
    /** How far the terrain lifts the scene at a world position: the map here is flat. */
    public static class Lift {
        public float scene(double x, double z) {
            return 0f;
        }
    }
}
