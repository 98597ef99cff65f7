// Stand-in for Project Zomboid: a model's mesh and the transform it is drawn with.
package zombie.core.skinnedmodel.model;

import org.joml.Matrix4f;

public class ModelMesh {
    public final Matrix4f transform = new Matrix4f();
}
