// Stand-in for Project Viewpoint: a sprite's 3D model and where it sits on its tile.
package viewpoint.packs;

import viewpoint.render.PackModel;
import zombie.iso.sprite.IsoSprite;

public class PackBind {
    public final PackModel model;
    /** The model's origin: tile offsets x, y and height z. */
    public final float x, y, z;

    public PackBind(PackModel model, float x, float y, float z) {
        this.model = model;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Quarter turns of a sprite, from the number after its sheet name (..._0 to ..._3 and so on). */
    public static int turns(IsoSprite sprite) {
        String n = sprite.getName();
        try {
            return Integer.parseInt(n.substring(n.lastIndexOf('_') + 1)) & 3;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A point of the model turned by quarter turns about its up axis (y): x, y, z into out. */
    public void place(float lx, float ly, float lz, int turns, float[] out) {
        float x = lx, z = lz;
        for (int i = 0; i < (turns & 3); i++) {
            float t = x;
            x = -z;
            z = t;
        }
        out[0] = x;
        out[1] = ly;
        out[2] = z;
    }
}
