// Stand-in for Project Zomboid: a vehicle, its parts and its motion.
package zombie.vehicles;

import java.util.ArrayList;

import org.joml.Vector3f;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;

public class BaseVehicle {
    public float x, y, z;
    /** Heading in world x/y, radians. */
    public float angle;
    public float speedKmHour;
    public boolean engineRunning;
    public final Script script = new Script();
    public final ArrayList<VehiclePart> parts = new ArrayList<>();

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getCurrentSpeedKmHour() {
        return speedKmHour;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public IsoGridSquare getCurrentSquare() {
        if (IsoWorld.instance == null || IsoWorld.instance.getCell() == null) return null;
        return IsoWorld.instance.getCell().getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** The forward direction in the game's model frame: x east, y up, z south. */
    public Vector3f getForwardVector(Vector3f out) {
        return out.set((float) Math.cos(angle), 0f, (float) Math.sin(angle));
    }

    public VehiclePart getPartById(String id) {
        for (VehiclePart p : parts) if (p.getId().equals(id)) return p;
        return null;
    }

    public Script getScript() {
        return script;
    }

    /** The vehicle's script: its size in metres. */
    public static class Script {
        public final Vector3f extents = new Vector3f(1.8f, 1.5f, 4.4f);

        public Vector3f getExtents() {
            return extents;
        }
    }
}
