// Stand-in for Project Zomboid: a part of a vehicle (windshield, headlights).
package zombie.vehicles;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.InventoryItem;

public class VehiclePart {
    public final BaseVehicle vehicle;
    public final String id;
    public InventoryItem item;
    public int condition = 100;
    /** For a light: its strength and reach. */
    public float lightStrength = 1f, lightDistance = 10f;
    /** The light the game casts for this part while it is on. */
    public final IsoGameCharacter.TorchInfo torch = new IsoGameCharacter.TorchInfo();

    public VehiclePart(BaseVehicle vehicle, String id, InventoryItem item) {
        this.vehicle = vehicle;
        this.id = id;
        this.item = item;
        vehicle.parts.add(this);
    }

    public String getId() {
        return id;
    }

    public InventoryItem getInventoryItem() {
        return item;
    }

    public int getCondition() {
        return condition;
    }
}
