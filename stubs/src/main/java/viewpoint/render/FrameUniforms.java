// Stand-in for Project Viewpoint: the uniforms every program gets each frame.
package viewpoint.render;

import viewpoint.platform.GlProgram;

public class FrameUniforms {
    /** The eye and the sun on every program that declares them. */
    public static void set(FrameContext f) {
        SceneData s = f.scene;
        GlProgram.forEach(p -> {
            p.use();
            p.set("uEye", f.eyeX, f.eyeY, f.eyeZ);
            p.set("uSun", s.sunX, s.sunY, s.sunZ);
            p.set("uDaylight", s.daylightR, s.daylightG, s.daylightB);
        });
    }
}
