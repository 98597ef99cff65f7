// Stand-in for Project Zomboid: a Barbecue that may be lit.
package zombie.iso.objects;

import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

public class IsoBarbecue extends IsoObject {
    public boolean lit;

    public IsoBarbecue(IsoSprite sprite) {
        super(sprite);
    }

    public boolean isLit() {
        return lit;
    }
}
