// Stand-in for Project Zomboid: an item, with the light figures the example gives it.
package zombie.inventory;

public class InventoryItem {
    public String fullType;
    /** Whether the item casts a torch cone while its light is on. */
    public boolean torchCone;
    public boolean activated;
    public float lightStrength = 1f;
    public float torchDot = 0.6f;
    public int attachedSlot = -1;
    public String attachedSlotType;
    public String attachedToModel;
    public boolean worn;

    public InventoryItem(String fullType) {
        this.fullType = fullType;
    }

    public String getFullType() {
        return fullType;
    }

    public boolean isTorchCone() {
        return torchCone;
    }

    public float getLightStrength() {
        return lightStrength;
    }

    public float getTorchDot() {
        return torchDot;
    }

    public int getAttachedSlot() {
        return attachedSlot;
    }

    public String getAttachedSlotType() {
        return attachedSlotType;
    }

    public String getAttachedToModel() {
        return attachedToModel;
    }

    public boolean isWorn() {
        return worn;
    }
}
