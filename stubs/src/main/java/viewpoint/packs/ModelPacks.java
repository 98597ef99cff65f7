// Stand-in for Project Viewpoint: 3D model packs: which sprite has a model.
package viewpoint.packs;

import java.util.HashMap;

import zombie.iso.sprite.IsoSprite;

public class ModelPacks {
    /** Sprite name to its model's placement. */
    public static final HashMap<String, PackBind> binds = new HashMap<>();

    public static PackBind bind(IsoSprite sprite) {
        return sprite == null ? null : binds.get(sprite.getName());
    }
}
