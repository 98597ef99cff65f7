// Stand-in for Project Viewpoint: the world mesher: how high an object stands over its floor.
package viewpoint.world;

import zombie.iso.IsoObject;

public class WorldMesher {
    /** Objects stand on the floor here. */
    public static float rise(IsoObject object) {
        return 0f;
    }
}
