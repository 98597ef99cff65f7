// Stand-in for Project Viewpoint: a pack's model: its .obj file and its bounds.
package viewpoint.render;

import java.io.File;

public class PackModel {
    public final File obj;
    private final float[] bounds;

    /** bounds: min x, y, z then max x, y, z, in the model's units. */
    public PackModel(File obj, float[] bounds) {
        this.obj = obj;
        this.bounds = bounds;
    }

    public float[] bounds() {
        return bounds;
    }
}
