// Stand-in for Project Viewpoint: the lamps of running cars as spot lights.
package viewpoint.light;

import org.joml.Vector3f;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;
import viewpoint.render.SpotDraws;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

public class Headlights {
    static final float S = 2.4494896f;

    /** Each lit lamp of a running car near the camera: a spot along the car, head lamps white, rear red. */
    public static void snapshot(Frame f) {
        SpotDraws spots = f.scene.spots;
        spots.lampCount = 0;
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return;
        Vector3f fwd = new Vector3f();
        for (BaseVehicle v : cell.getVehicles()) {
            if (!v.isEngineRunning() || Math.hypot(v.getX() - f.camX, v.getY() - f.camY) > 60) continue;
            v.getForwardVector(fwd);
            for (VehiclePart p : v.parts) {
                if (!p.getId().startsWith("Headlight") || p.getInventoryItem() == null
                        || spots.lampCount * SpotDraws.STRIDE >= spots.lamps.length) continue;
                boolean rear = p.getId().contains("Rear");
                float side = rear ? -1f : 1f, k = p.torch.strength;
                int o = spots.lampCount++ * SpotDraws.STRIDE;
                float[] l = spots.lamps;
                l[o] = -(v.getX() + fwd.x * 2.2f * side - f.camX);
                l[o + 1] = (v.getZ() - f.camZ) * S + 0.7f;
                l[o + 2] = -(v.getY() + fwd.z * 2.2f * side - f.camY);
                l[o + 3] = -fwd.x * side;
                l[o + 4] = 0f;
                l[o + 5] = -fwd.z * side;
                l[o + 6] = rear ? 0.5f : 0.9f;
                l[o + 7] = rear ? 2f : 1f;
                l[o + 8] = k;
                l[o + 9] = rear ? 0f : k * 0.95f;
                l[o + 10] = rear ? 0f : k * 0.85f;
                l[o + 11] = reach(p);
            }
        }
    }

    /** How far a lamp reaches, metres. */
    public static float reach(VehiclePart part) {
        return part.lightDistance;
    }
}
