package vptw;

import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import viewpoint.render.SceneData;

import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.iso.Vector3;
import zombie.scripting.objects.ModelAttachment;

/** Where the flashlight beam starts and which way it points, measured from the
 *  held item model's pose relative to the eye. When a fresh draw matrix of the
 *  body or of the item is known, the absolute position and axes are also written
 *  into the scene data. */
public final class TLHand {

    // scale applied to the vertical component when turning model vectors into offsets
    static final float SQRT6 = 2.4494896f;
    static final float EYE_UP = 0.1f;
    static final float EYE_FORWARD = 0.12f;

    public static volatile float offX, offY, offZ; // eye -> flashlight
    public static volatile boolean valid;
    public static volatile long at;
    static volatile int fails;

    /**
     * These scratch objects are shared by all methods, so the methods must not run concurrently.
     */
    private static final Matrix4f W = new Matrix4f();
    private static final Matrix4f A = new Matrix4f();
    private static final Vector3f item = new Vector3f();
    private static final Vector3f eye = new Vector3f();
    private static final Vector3f dir = new Vector3f();
    private static final Vector3 iv = new Vector3();
    private static AnimationPlayer boneFor;
    private static int headBone = -1;

    // Aim and axes of the held model.
    public static volatile float barX, barY, barZ;
    public static volatile boolean barrelOk;
    private static final Matrix4f LO = new Matrix4f();
    private static final Matrix4f LA = new Matrix4f();
    private static final Vector3f bar = new Vector3f();
    private static final Vector3f ax = new Vector3f();
    public static final float[] axes = new float[9];

    /**
     * The caller must first make sure parent and its animPlayer are non-null.
     */
    static float renderedAngle(ModelInstance inst) {
        return inst.parent.animPlayer.getRenderedAngle();
    }

    // Latest draw matrices of the player's body and of the held item, with
    // counters so that each matrix is used only once.
    private static volatile Object watchBody, watchItem;
    private static final float[] placeM = new float[16];
    private static final float[] itemM = new float[16];
    private static volatile int placeStamp, itemStamp;
    private static int placeUsed, itemUsed;
    private static final Matrix4f PL = new Matrix4f();
    private static final Matrix4f IM = new Matrix4f();
    private static final Vector3f tmp = new Vector3f();
    private static final float[] ta = new float[9];
    public static volatile boolean absValid;
    public static volatile boolean headValid;
    public static volatile long headAt;

    /** Draw hook: remembers the latest matrix drawn for the watched body and held item. */
    public static void drawn(Object instance, Object m4) {
        // Matching is by identity against the watched instances. Other instances are ignored.
        if (instance == null) return;
        if (instance == watchBody) {
            ((Matrix4f) m4).get(placeM);
            placeStamp++;
        } else if (instance == watchItem) {
            ((Matrix4f) m4).get(itemM);
            itemStamp++;
        }
    }

    /** New body matrix parked in PL; false when none arrived since the last use. */
    private static boolean place(IsoPlayer p) {
        watchBody = p.getModelInstance();
        // The volatile stamp is read once, so the check and the recorded value agree even if
        // drawn() increments it in between.
        int stamp = placeStamp;
        if (stamp == placeUsed) return false;
        placeUsed = stamp;
        PL.set(placeM);
        // Only the translation column is checked for finite values.
        return Float.isFinite(PL.m30()) && Float.isFinite(PL.m31()) && Float.isFinite(PL.m32());
    }

    /** Writes the eye position, placed by the body's latest draw matrix, into the scene data. */
    static void measureHead(IsoPlayer p, SceneData sd) {
        // Reset first, so any early return or exception leaves the head position invalid.
        headValid = false;
        try {
            ModelInstance mi = p.getModelInstance();
            if (mi == null || mi.animPlayer == null || sd == null) return;
            if (!place(p)) return; // no new body matrix
            AnimationPlayer ap = mi.animPlayer;
            // The head bone index is cached per animation player and is looked up again only when
            // the player changes. measureHead and measure share this cache.
            if (ap != boneFor) {
                boneFor = ap;
                headBone = ap.getSkinningBoneIndex("Bip01_Head", -1);
            }
            if (headBone < 0) return;
            org.lwjgl.util.vector.Matrix4f head = ap.getModelTransformAt(headBone);
            if (head == null) return;

            // eye: a little above and in front of the head bone
            viewDirCms(TLVP.yaw(), ap.getRenderedAngle(), dir);
            // Eye: 0.0667 up from the head bone and 0.08 along the view direction, in model units.
            eye.set(head.m03, head.m13, head.m23)
               .add(0f, 0.06666667f, 0f)
               .fma(0.08f, dir);
            PL.transformPosition(eye, tmp);
            if (!Float.isFinite(tmp.x) || !Float.isFinite(tmp.y) || !Float.isFinite(tmp.z)) return;

            float[] sx = TLReal.extra(sd);
            sx[TLReal.HEAD] = tmp.x; sx[TLReal.HEAD + 1] = tmp.y; sx[TLReal.HEAD + 2] = tmp.z;
            sx[TLReal.HEAD + 3] = 1f;
            headAt = System.nanoTime();
            headValid = true;
        } catch (Throwable t) {
            headValid = false;
        }
    }

    /** No light measured: the offset, the aim and the absolute position all lapse. */
    static void clear() {
        valid = false;
        barrelOk = false;
        absValid = false;
    }

    /** Measures the light's offset from the eye, its aim and axes from the held
     *  model; with a fresh body or item draw matrix also its absolute position. */
    static void measure(IsoPlayer p, Object stats, boolean held, SceneData sd) {
        // Flags are cleared first, so every early return leaves the offset, aim and absolute
        // position invalid.
        clear();
        try {
            // the gun is in the primary hand; a flashlight is whichever hand holds it
            ModelInstance mi = null;
            if (held) {
                mi = p.primaryHandModel;
            } else if (stats != null && stats == p.getPrimaryHandItem()) {
                mi = p.primaryHandModel;
            } else if (stats != null && stats == p.getSecondaryHandItem()) {
                mi = p.secondaryHandModel;
            }
            if (mi == null) {
                watchItem = null;
                status(held ? "no gun model in the hand" : "the light is not a model in either hand");
                return;
            }
            // place() uses up the body stamp. Whichever of measureHead and measure runs first
            // after a draw gets the matrix, and the other sees false until the next draw.
            boolean havePl = sd != null && place(p);
            // the item's own draw matrix, used only when a new one arrived
            boolean haveIM = false;
            if (!held) {
                // An item matrix is taken only when this same model was already being watched. The
                // first call for a new item just starts watching it, so a matrix drawn for a
                // different item is never used.
                if (mi == watchItem && itemStamp != itemUsed) {
                    itemUsed = itemStamp;
                    IM.set(itemM);
                    haveIM = Float.isFinite(IM.m30());
                }
            }
            // Set only after the stamp is read, so the next call compares against the model
            // watched during this one.
            watchItem = held ? null : mi;
            if (mi.parent == null || mi.parent.animPlayer == null) {
                status("the held model has no skeleton yet");
                return;
            }

            AnimationPlayer ap = mi.parent.animPlayer;
            if (ap != boneFor) {
                boneFor = ap;
                headBone = ap.getSkinningBoneIndex("Bip01_Head", -1);
            }
            if (headBone < 0) {
                status("no head bone");
                return;
            }

            // the model's placement relative to the body
            if (!itemTransform(mi, W)) {
                status("the held model's placement is not known");
                return;
            }

            if (held) {
                // on a gun: its light model, or a point below the muzzle
                if (!weaponLight(mi, W, item)) {
                    status("no light model or muzzle point on the gun");
                    return;
                }
            } else {
                W.getTranslation(item);
            }

            // the model's +Y is the aim; its three axes go to the world frame
            W.transformDirection(bar.set(0f, 1f, 0f));
            for (int k = 0; k < 3; k++) {
                W.transformDirection(ax.set(k==0?1f:0f, k==1?1f:0f, k==2?1f:0f));
                iv.set(ax.x, ax.y, ax.z);
                Model.vectorToWorldCoords(0f, 0f, 0f, renderedAngle(mi), iv);
                // Model vectors become world offsets by swapping axes. The model's Z becomes
                // vertical, scaled by SQRT6, and X and Y are negated. For example, a model vector
                // with z = 0.5 gives dy of about 1.22.
                float dx = -iv.x, dy = SQRT6 * iv.z, dz = -iv.y;
                float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
                if (!(len > 1e-6f)) {  // !() catches NaN too
                    status("the held model's axes are degenerate");
                    return;
                }
                axes[k*3] = dx/len; axes[k*3+1] = dy/len; axes[k*3+2] = dz/len;
            }

            // eye: a little above and in front of the head bone
            org.lwjgl.util.vector.Matrix4f head = ap.getModelTransformAt(headBone);
            if (head == null) {
                status("no head pose");
                return;
            }
            float angle = ap.getRenderedAngle();
            viewDirCms(TLVP.yaw(), angle, dir);
            eye.set(head.m03, head.m13, head.m23)
               .add(0f, 0.06666667f, 0f)
               .fma(0.08f, dir);

            // From here on, item holds the eye-to-light vector in the model frame, not the light's
            // position.
            item.sub(eye);

            // eye -> light in world axes
            iv.set(item.x, item.y, item.z);
            Model.vectorToWorldCoords(0f, 0f, 0f, angle, iv);
            float ox = -iv.x, oy = SQRT6 * iv.z, oz = -iv.y;
            float mag = (float) Math.sqrt(ox*ox + oy*oy + oz*oz);

            // Rejects a light within 0.02 of the eye, 1.6 or more away, or a NaN magnitude. The
            // previous offset stays in place but is marked invalid.
            if (!(mag > 0.02f && mag < 1.6f)) {
                status("the model came out # from the eye (ignored)", mag);
                return;
            }
            offX = ox; offY = oy; offZ = oz;
            iv.set(bar.x, bar.y, bar.z);
            Model.vectorToWorldCoords(0f, 0f, 0f, angle, iv);
            float bx = -iv.x, by = SQRT6 * iv.z, bz = -iv.y;
            float blen = (float) Math.sqrt(bx*bx + by*by + bz*bz);
            // A zero-length aim leaves barrelOk false and the old aim values untouched.
            if (blen > 1e-5f) {
                barX = bx/blen; barY = by/blen; barZ = bz/blen;
                barrelOk = true;
            }

            // absolute position and axes: from the item's own draw matrix when
            // there is a new one, else through the body's draw matrix
            if (havePl || haveIM) {
                Matrix4f src = haveIM ? IM : PL;
                Vector3f cp = tmp;
                if (haveIM) {
                    src.getTranslation(cp);
                } else {
                    // Adding eye back into cp restores the light's model-frame position without
                    // changing item. The body matrix then places it.
                    PL.transformPosition(item.add(eye, cp), cp);
                }
                boolean can = Float.isFinite(cp.x) && Float.isFinite(cp.y) && Float.isFinite(cp.z);
                float px = cp.x, py = cp.y, pz = cp.z;
                if (can) {
                    for (int i = 0; i < 3 && can; i++) {
                        if (haveIM) src.transformDirection(ax.set(i==0?1f:0f, i==1?1f:0f, i==2?1f:0f));
                        else PL.transformDirection(W.transformDirection(ax.set(i==0?1f:0f, i==1?1f:0f, i==2?1f:0f)));
                        float L = ax.length();
                        if (!(L > 1e-6f)) { can = false; break; }
                        ta[i*3] = ax.x/L; ta[i*3+1] = ax.y/L; ta[i*3+2] = ax.z/L;
                    }
                    // ta is staging storage. axes are replaced only when all three are valid;
                    // otherwise the model-frame axes from above stay.
                    if (can) System.arraycopy(ta, 0, axes, 0, 9);
                }
                // with the body matrix, the aim in world axes too
                if (can && havePl) {
                    PL.transformDirection(ax.set(bar));
                    float L = ax.length();
                    if (L > 1e-6f) { barX = ax.x/L; barY = ax.y/L; barZ = ax.z/L; }
                }
                if (can) {
                    float[] sx = TLReal.extra(sd);
                    sx[TLReal.HAND] = px; sx[TLReal.HAND + 1] = py; sx[TLReal.HAND + 2] = pz;
                    sx[TLReal.HAND + 3] = 1f;
                    absValid = true;
                }
            }
            status((held ? "from the gun's light model (" : "from the flashlight model (")
                    + (mi == p.secondaryHandModel ? "left hand), " : "right hand), ")
                    + (absValid ? (haveIM ? "where it is drawn" : "where your model is drawn") : "# from the eye"), mag);
            at = System.nanoTime();
            valid = true;
        } catch (Throwable t) {
            // Only the first failure is logged. Later ones just increase the count.
            if (++fails == 1) {
                TLLog.warn("flashlight position from the held model unavailable (" + t + "); the beam starts where Viewpoint puts it");
            }
        }
    }

    /** The light's position on a gun: a child model named like a light, placed
     *  through its attachments, else a point below the muzzle attachment. */
    static boolean weaponLight(ModelInstance mi, Matrix4f w, Vector3f o) {
        for (int i = 0; i < mi.sub.size(); i++) {
            ModelInstance c = (ModelInstance) mi.sub.get(i);
            if (c == null || c.model == null) continue;
            String attach = c.attachmentNameParent == null ? "" : c.attachmentNameParent.toLowerCase(java.util.Locale.ROOT);
            String sname = c.modelScript != null && c.modelScript.getName() != null
                    ? c.modelScript.getName().toLowerCase(java.util.Locale.ROOT) : "";
            // Names are matched case-insensitively under Locale.ROOT. The first matching child
            // with a finite position wins.
            if (!attach.contains("light") && !attach.contains("torch") && !sname.contains("flashlight")
                    && !sname.contains("torch") && !sname.contains("weaponlight")) continue;
            LO.identity();
            ModelAttachment pa = c.attachmentNameParent != null ? mi.getAttachmentById(c.attachmentNameParent) : null;
            if (pa != null) {
                ModelInstanceRenderData.makeAttachmentTransform(pa, LA);
                LO.mul(LA);
            }
            ModelAttachment sa = c.getAttachmentById(c.attachmentNameSelf);
            if (sa == null && c.parentBoneName != null) sa = c.getAttachmentById(c.parentBoneName);
            if (sa != null) {
                ModelInstanceRenderData.makeAttachmentTransform(sa, LA);
                // The self attachment is inverted only when the engine's flag says so, so the
                // placement follows that flag.
                if (ModelInstanceRenderData.invertAttachmentSelfTransform) LA.invert();
                LO.mul(LA);
            }
            ModelInstanceRenderData.postMultiplyMeshTransform(LO, c.model.mesh);
            // Scale 1 is a no-op. Scale 0 is skipped so the matrix is not collapsed.
            if (c.scale != 0.0f && c.scale != 1.0f) LO.scale(c.scale);
            // Writes into LA, used as scratch here; w is left unchanged.
            w.mul(LO, LA).getTranslation(o);
            if (Float.isFinite(o.x) && Float.isFinite(o.y) && Float.isFinite(o.z)) return true;
        }
        ModelAttachment muzzle = mi.getAttachmentById("muzzle");
        if (muzzle != null && muzzle.getOffset() != null) {
            Vector3f mo = muzzle.getOffset();
            // Muzzle fallback: 0.18 lower along model Y and 0.05 less along Z than the muzzle
            // offset.
            w.transformPosition(o.set(mo.x, mo.y - 0.18f, mo.z - 0.05f));
            return Float.isFinite(o.x) && Float.isFinite(o.y) && Float.isFinite(o.z);
        }
        return false;
    }

    /** Where a held item model sits relative to its parent model: bone and
     *  parent attachment, own attachment, mesh transform and scale. */
    static boolean itemTransform(ModelInstance mi, Matrix4f o) {
        ModelInstance p = mi.parent;
        o.identity();
        ModelAttachment pa = p.getAttachmentById(mi.attachmentNameParent);
        // When no attachment matches the parent attachment name, an attachment named after the
        // parent bone is tried.
        if (pa == null && mi.parentBoneName != null) pa = p.getAttachmentById(mi.parentBoneName);
        if (pa == null) {
            // no parent attachment: place it on the named bone
            if (mi.parentBoneName == null) return false;
            // Without any parent attachment, the model sits directly on the named bone.
            ModelInstanceRenderData.applyBoneTransform(p, mi.parentBoneName, o);
        } else {
            ModelInstanceRenderData.applyBoneTransform(p, pa.getBone(), o);
            ModelInstanceRenderData.makeAttachmentTransform(pa, A);
            o.mul(A);
        }
        ModelAttachment sa = mi.getAttachmentById(mi.attachmentNameSelf);
        if (sa == null && mi.parentBoneName != null) sa = mi.getAttachmentById(mi.parentBoneName);
        if (sa != null) {
            ModelInstanceRenderData.makeAttachmentTransform(sa, A);
            if (ModelInstanceRenderData.invertAttachmentSelfTransform) A.invert();
            o.mul(A);
        }
        if (mi.model != null) {
            ModelInstanceRenderData.postMultiplyMeshTransform(o, mi.model.mesh);
        }
        if (mi.scale != 1.0f) o.scale(mi.scale);
        return Float.isFinite(o.m30()) && Float.isFinite(o.m31()) && Float.isFinite(o.m32());
    }

    /** The view direction from the yaw, turned into the body's model frame by its angle. */
    static void viewDirCms(float yawRad, float angle, Vector3f out) {
        float dx = -(float) Math.cos(yawRad);
        float dy = -(float) Math.sin(yawRad);
        // Yaw 0 gives iv = (0.667, 0, 0). With angle 0, out = (-1, 0, 0) after normalizing, so the
        // 1.5 divisor does not change the direction.
        iv.set(-dx / 1.5f, 0f, -dy / 1.5f);
        iv.rotatey(-angle);
        out.set(-iv.x, iv.y, iv.z).normalize();
    }

    public static volatile String last = "-";
    private static long lastLog;
    private static String loggedKind = "";

    /** Log the outcome when it changes, at most once every five seconds. */
    static void status(String kind) { status(kind, Float.NaN); }
    static void status(String kind, float mag) {
        long now = System.nanoTime();
        // The same kind is never logged twice in a row. A new kind is logged only if more than
        // five seconds have passed since the last log; otherwise it is dropped, and last is not
        // updated.
        if (kind.equals(loggedKind) || now - lastLog <= 5000L * 1_000_000L) return;
        lastLog = now;
        loggedKind = kind;
        // '#' becomes the magnitude with two decimals, so 0.4567 shows as "0.46".
        last = Float.isNaN(mag) ? kind : kind.replace("#", String.format(java.util.Locale.ROOT, "%.2f", mag));
        TLLog.info("flashlight beam: " + last);
    }

    /** The model-driven position is used only while it is fresh enough. */
    static boolean fresh() {
        // The model-driven offset counts only within 250 ms of the last successful measure.
        return valid && System.nanoTime() - at < 250_000_000L;
    }

    private TLHand() { }
}
