// Stand-in for Project Zomboid: a named point on a model, on a bone.
package zombie.scripting.objects;

import org.joml.Vector3f;

public class ModelAttachment {
    public final String id;
    public String bone;
    public final Vector3f offset = new Vector3f();
    /** Rotation in degrees. */
    public final Vector3f rotate = new Vector3f();

    public ModelAttachment(String id) {
        this.id = id;
    }

    public String getBone() {
        return bone;
    }

    public Vector3f getOffset() {
        return offset;
    }
}
