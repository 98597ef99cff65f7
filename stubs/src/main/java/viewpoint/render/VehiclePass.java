// Stand-in for Project Viewpoint: the vehicle pass: each vehicle draw with its material's program.
package viewpoint.render;

import viewpoint.platform.GlProgram;

public class VehiclePass {
    /** Body draws use vehicle_gbuffer.frag's program, glass draws vehicle_glass.frag's. */
    public static void draw(ModelDraws draws) {
        for (int d = 0; d < draws.count(); d++) {
            int m = draws.material(d);
            if (m < 0) continue;
            GlProgram p = GlProgram.named(draws.vehicles.name(m).equals("glass") ? "vehicle_glass.frag" : "vehicle_gbuffer.frag");
            if (p == null) continue;
            p.use();
            material(p, draws, d);
        }
    }

    /** Sets the draw's material on the program. */
    public static void material(GlProgram p, ModelDraws draws, int d) {
        p.setInt("uMaterial", draws.material(d));
    }
}
