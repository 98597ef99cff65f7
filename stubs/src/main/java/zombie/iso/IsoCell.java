// Stand-in for Project Zomboid: the loaded squares and the zombies on them.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;

import zombie.characters.IsoZombie;
import zombie.vehicles.BaseVehicle;

public class IsoCell {
    private final HashMap<Long, IsoGridSquare> squares = new HashMap<>();
    private final ArrayList<IsoZombie> zombies = new ArrayList<>();
    private final ArrayList<BaseVehicle> vehicles = new ArrayList<>();

    private static long key(int x, int y, int z) {
        return ((long) x << 36) ^ ((long) (y & 0xFFFFFFF) << 8) ^ (z & 0xFF);
    }

    /** The square at x, y, z, created (outside, bare) when it is not there yet. */
    public IsoGridSquare square(int x, int y, int z) {
        return squares.computeIfAbsent(key(x, y, z), k -> new IsoGridSquare(x, y, z));
    }

    /** The loaded square, or null. */
    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(key(x, y, z));
    }

    public ArrayList<IsoZombie> getZombieList() {
        return zombies;
    }

    public ArrayList<BaseVehicle> getVehicles() {
        return vehicles;
    }
}
