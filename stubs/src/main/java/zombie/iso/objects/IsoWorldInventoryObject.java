// Stand-in for Project Zomboid: an item lying on the ground.
package zombie.iso.objects;

import zombie.inventory.InventoryItem;
import zombie.iso.IsoObject;

public class IsoWorldInventoryObject extends IsoObject {
    public final InventoryItem item;

    public IsoWorldInventoryObject(InventoryItem item) {
        super(null);
        this.item = item;
    }

    public InventoryItem getItem() {
        return item;
    }
}
