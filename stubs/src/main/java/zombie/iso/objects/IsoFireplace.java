// Stand-in for Project Zomboid: a Fireplace that may be lit.
package zombie.iso.objects;

import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

public class IsoFireplace extends IsoObject {
    public boolean lit;

    public IsoFireplace(IsoSprite sprite) {
        super(sprite);
    }

    public boolean isLit() {
        return lit;
    }
}
