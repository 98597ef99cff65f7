// Stand-in for Project Zomboid: how an attached model is placed on its parent.
package zombie.core.skinnedmodel.model;

import org.joml.Matrix4f;

import zombie.scripting.objects.ModelAttachment;

public class ModelInstanceRenderData {
    /** Whether a model's own attachment is applied inverted. */
    public static boolean invertAttachmentSelfTransform = true;

    /** The attachment's offset and rotation (degrees, x then y then z). */
    public static Matrix4f makeAttachmentTransform(ModelAttachment a, Matrix4f out) {
        return out.translation(a.getOffset()).rotateXYZ((float) Math.toRadians(a.rotate.x),
                (float) Math.toRadians(a.rotate.y), (float) Math.toRadians(a.rotate.z));
    }

    /** Multiplies in the named bone's transform of the model's skeleton. */
    public static void applyBoneTransform(ModelInstance inst, String bone, Matrix4f out) {
        if (inst == null || inst.animPlayer == null || bone == null) return;
        org.lwjgl.util.vector.Matrix4f g = inst.animPlayer.getModelTransformAt(inst.animPlayer.getSkinningBoneIndex(bone, -1));
        if (g == null) return;
        // the game keeps bone transforms transposed
        out.mul(new Matrix4f(g.m00, g.m10, g.m20, g.m30, g.m01, g.m11, g.m21, g.m31,
                g.m02, g.m12, g.m22, g.m32, g.m03, g.m13, g.m23, g.m33));
    }

    public static void postMultiplyMeshTransform(Matrix4f out, ModelMesh mesh) {
        if (mesh != null) out.mul(mesh.transform);
    }
}
