// Stand-in for Project Zomboid: a model and the turn from its frame into the world.
package zombie.core.skinnedmodel.model;

import zombie.iso.Vector3;

public class Model {
    /** Model units to world metres, and metres to one storey. */
    static final float SCALE = 1.5f, STOREY = 2.4494896f;

    public final ModelMesh mesh = new ModelMesh();

    /**
     * A model-frame vector (x right, y up, z forward) turned by the model's angle into world
     * squares (x, y, z storeys), added to the position x, y, z; written back into v.
     */
    public static void vectorToWorldCoords(float x, float y, float z, float angle, Vector3 v) {
        Vector3 t = new Vector3().set(-v.x, v.y, v.z).rotatey(angle);
        v.set(x - SCALE * t.x, y - SCALE * t.z, z + SCALE * t.y / STOREY);
    }
}
