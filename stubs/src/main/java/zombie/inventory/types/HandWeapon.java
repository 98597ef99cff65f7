// Stand-in for Project Zomboid: a weapon, optionally with a light mounted on it.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

public class HandWeapon extends InventoryItem {
    /** The mounted light, or null. */
    public InventoryItem activeLight;

    public HandWeapon(String fullType) {
        super(fullType);
    }

    public InventoryItem getActiveLight() {
        return activeLight;
    }
}
