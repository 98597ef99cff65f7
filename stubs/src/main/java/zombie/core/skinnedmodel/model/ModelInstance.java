// Stand-in for Project Zomboid: a drawn model: a body, or an item attached to one.
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;
import java.util.HashMap;

import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.scripting.objects.ModelAttachment;
import zombie.scripting.objects.ModelScript;

public class ModelInstance {
    public Model model;
    public ModelScript modelScript;
    /** The body this item hangs on, and the skeleton (on a body). */
    public ModelInstance parent;
    public AnimationPlayer animPlayer;
    /** Models attached to this one. */
    public final ArrayList<ModelInstance> sub = new ArrayList<>();
    public String attachmentNameParent, attachmentNameSelf, parentBoneName;
    public float scale = 1f;
    public final HashMap<String, ModelAttachment> attachments = new HashMap<>();

    public ModelAttachment getAttachmentById(String id) {
        return id == null ? null : attachments.get(id);
    }
}
