// Stand-in for Project Zomboid: a skeleton's posed bones.
package zombie.core.skinnedmodel.animation;

import java.util.ArrayList;

import org.lwjgl.util.vector.Matrix4f;

public class AnimationPlayer {
    /** Bone names by skinning index, and each bone's model-space transform, stored transposed
     *  as the game keeps them (translation in m03, m13, m23). */
    public final ArrayList<String> bones = new ArrayList<>();
    public final ArrayList<Matrix4f> transforms = new ArrayList<>();
    /** The body's facing as drawn, radians. */
    public float renderedAngle;

    /** Adds a bone placed at x, y, z in the model's frame. */
    public void addBone(String name, float x, float y, float z) {
        Matrix4f m = new Matrix4f();
        m.m03 = x;
        m.m13 = y;
        m.m23 = z;
        bones.add(name);
        transforms.add(m);
    }

    public int getSkinningBoneIndex(String name, int fallback) {
        int i = bones.indexOf(name);
        return i < 0 ? fallback : i;
    }

    public Matrix4f getModelTransformAt(int index) {
        return index < 0 || index >= transforms.size() ? null : transforms.get(index);
    }

    public float getRenderedAngle() {
        return renderedAngle;
    }
}
