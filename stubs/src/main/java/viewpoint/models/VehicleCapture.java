// Stand-in for Project Viewpoint: a vehicle's body and glass queued for drawing.
package viewpoint.models;

import org.joml.Matrix4f;

import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.vehicles.BaseVehicle;

public class VehicleCapture {
    static final float S = 2.4494896f;

    public static void capture(Frame f, ModelDraws draws, BaseVehicle v) {
        Matrix4f at = new Matrix4f().translation(f.camX - v.getX(), (v.getZ() - f.camZ) * S, f.camY - v.getY())
                .rotateY((float) Math.atan2(-Math.sin(v.angle), -Math.cos(v.angle)));
        draws.add(f, v, draws.vehicles.add("body"), at);
        draws.add(f, v, draws.vehicles.add("glass"), at);
    }
}
