// Stand-in for Project Zomboid: a character in the world.
package zombie.characters;

import java.util.ArrayList;
import java.util.Arrays;

import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.Vector2;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

public class IsoGameCharacter {
    public float x, y, z;
    /** Facing, a unit vector in world x/y. */
    public float forwardX = 1f, forwardY;
    public boolean dead, running, sprinting, aiming, onFloor;
    public BaseVehicle vehicle;
    public InventoryItem primaryHandItem, secondaryHandItem;
    /** Items worn (a head lamp) and items attached to the body (a lamp on the belt). */
    public final ArrayList<InventoryItem> wornItems = new ArrayList<>(), attachedItems = new ArrayList<>();

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isOnFloor() {
        return onFloor;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isAiming() {
        return aiming;
    }

    public BaseVehicle getVehicle() {
        return vehicle;
    }

    public IsoGridSquare getCurrentSquare() {
        if (IsoWorld.instance == null || IsoWorld.instance.getCell() == null) return null;
        return IsoWorld.instance.getCell().getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Vector2 getForwardDirection(Vector2 out) {
        out.x = forwardX;
        out.y = forwardY;
        return out;
    }

    public float getForwardDirectionX() {
        return forwardX;
    }

    public float getForwardDirectionY() {
        return forwardY;
    }

    public InventoryItem getPrimaryHandItem() {
        return primaryHandItem;
    }

    public InventoryItem getSecondaryHandItem() {
        return secondaryHandItem;
    }

    /**
     * The items equipped whose light is on, a weapon's mounted light counted as the weapon: those in
     * the hands first, then the worn and the attached ones.
     */
    public ArrayList<InventoryItem> getActiveLightItems(ArrayList<InventoryItem> out) {
        ArrayList<InventoryItem> equipped = new ArrayList<>(Arrays.asList(primaryHandItem, secondaryHandItem));
        equipped.addAll(wornItems);
        equipped.addAll(attachedItems);
        for (InventoryItem item : equipped) {
            if (item == null) continue;
            boolean on = item.activated
                    || item instanceof HandWeapon && ((HandWeapon) item).activeLight != null
                    && ((HandWeapon) item).activeLight.activated;
            if (on) out.add(item);
        }
        return out;
    }

    /** A light source the renderer draws: a character's torch or a car's headlight. */
    public static class TorchInfo {
        public float strength;

        /** Fills this from a headlight part of a vehicle. */
        public TorchInfo set(VehiclePart part) {
            strength = part.lightStrength;
            return this;
        }
    }
}
