// Stand-in for Project Zomboid: one square of the map with its objects, roof and walls.
package zombie.iso;

import java.util.ArrayList;

import zombie.iso.objects.IsoFire;
import zombie.util.list.PZArrayList;

public class IsoGridSquare {
    public final int x, y, z;
    public boolean haveRoof;
    /** Under the open sky (false inside a building). */
    public boolean outside = true;
    public boolean inARoom;
    /** A wall on this square's north (y - 1) and west (x - 1) edges. */
    public boolean wallN, wallW;
    public boolean burning;
    private final PZArrayList<IsoObject> objects = new PZArrayList<>();
    private final ArrayList<IsoObject> specialObjects = new ArrayList<>();

    IsoGridSquare(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isOutside() {
        return outside;
    }

    public boolean isInARoom() {
        return inARoom;
    }

    public PZArrayList<IsoObject> getObjects() {
        return objects;
    }

    public ArrayList<IsoObject> getSpecialObjects() {
        return specialObjects;
    }

    /** Puts an object on the square; windows and doors are special objects too. */
    public void addObject(IsoObject o) {
        o.square = this;
        objects.add(o);
        if (o.special) specialObjects.add(o);
    }

    public boolean haveFire() {
        return burning;
    }

    public boolean hasFireObject() {
        for (IsoObject o : objects) if (o instanceof IsoFire) return true;
        return false;
    }

    /** Whether a wall stands on the edge shared with a neighbouring square. */
    public boolean isBlockedTo(IsoGridSquare other) {
        if (other.x == x && other.y == y - 1) return wallN;
        if (other.x == x && other.y == y + 1) return other.wallN;
        if (other.y == y && other.x == x - 1) return wallW;
        if (other.y == y && other.x == x + 1) return other.wallW;
        return false;
    }
}
