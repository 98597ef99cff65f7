// Stand-in for Project Zomboid: an object on a square.
package zombie.iso;

import zombie.iso.sprite.IsoSprite;

public class IsoObject {
    public IsoGridSquare square;
    public IsoSprite sprite;
    /** Kept in the square's special objects as well (windows, doors). */
    protected boolean special;

    public IsoObject(IsoSprite sprite) {
        this.sprite = sprite;
    }

    public IsoSprite getSprite() {
        return sprite;
    }
}
