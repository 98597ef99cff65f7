// Stand-in for Project Viewpoint: one frame's camera and scene.
package viewpoint.core;

import viewpoint.render.SceneData;

public class Frame {
    public final SceneData scene = new SceneData();
    /** The camera in world squares (z in storeys) and its yaw. */
    public float camX, camY, camZ;
    public float viewYaw;
}
