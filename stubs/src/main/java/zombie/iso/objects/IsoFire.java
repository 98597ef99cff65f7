// Stand-in for Project Zomboid: a fire burning on a square.
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoFire extends IsoObject {
    public IsoFire() {
        super(null);
    }
}
