// Stand-in for Project Zomboid: a window in a wall.
package zombie.iso.objects;

import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

public class IsoWindow extends IsoObject {
    /** On the square's north edge (else its west edge). */
    public boolean north;
    public boolean open, destroyed, glassRemoved;

    public IsoWindow(IsoSprite sprite, boolean north) {
        super(sprite);
        this.north = north;
        special = true;
    }

    public boolean getNorth() {
        return north;
    }

    public boolean IsOpen() {
        return open;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isGlassRemoved() {
        return glassRemoved;
    }
}
