// Stand-in for Project Viewpoint: a character's models queued for drawing: the body and what it holds.
package viewpoint.models;

import org.joml.Matrix4f;

import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;

public class ModelCapture {
    static final float S = 2.4494896f, SCALE = 1.5f;

    public static void capture(Frame f, ModelDraws draws, IsoGameCharacter c) {
        // the body: model units to render metres, turned to where it faces, x mirrored
        float angle = (float) Math.atan2(-c.getForwardDirectionX(), -c.getForwardDirectionY());
        Matrix4f body = new Matrix4f().translation(f.camX - c.getX(), (c.getZ() - f.camZ) * S, f.camY - c.getY())
                .scale(SCALE).rotateY(angle).scale(-1f, 1f, 1f);
        ModelInstance m = c instanceof IsoPlayer ? ((IsoPlayer) c).getModelInstance() : null;
        if (m != null && m.animPlayer != null) m.animPlayer.renderedAngle = angle;
        draws.add(f, m == null ? c : m, -1, body);
        if (!(c instanceof IsoPlayer)) return;
        IsoPlayer p = (IsoPlayer) c;
        for (ModelInstance held : new ModelInstance[] {p.primaryHandModel, p.secondaryHandModel}) {
            if (held == null || held.parent == null) continue;
            Matrix4f at = new Matrix4f(body);
            ModelInstanceRenderData.applyBoneTransform(held.parent, held.parentBoneName, at);
            draws.add(f, held, -1, at);
        }
    }
}
