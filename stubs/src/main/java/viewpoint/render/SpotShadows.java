// Stand-in for Project Viewpoint: the shadow maps of spot lights.
package viewpoint.render;

public class SpotShadows {
    /** Where a shadow map looks from and which way. */
    public static class MapView {
        final float[] lens = new float[3];
        final float[] dir = new float[3];
    }
}
