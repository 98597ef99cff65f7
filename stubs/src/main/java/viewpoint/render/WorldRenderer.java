// Stand-in for Project Viewpoint: the world pass; it sets up the frame's camera and targets.
package viewpoint.render;

import org.lwjgl.opengl.GL33;

import viewpoint.core.Frame;
import viewpoint.input.Look;

public class WorldRenderer {
    /** Eye height over the floor (m), field of view, near and far planes. */
    static final float EYE = 1.6f, FOV = (float) Math.toRadians(70), NEAR = 0.05f, FAR = 600f;

    private static FrameContext frame;
    private static boolean irisDrawn;
    private static Targets targets;

    /** Starts a frame of w x h pixels: the camera from where the player looks, the targets cleared to the sky. */
    public static FrameContext begin(Frame f, int w, int h) {
        if (targets == null || targets.width != w || targets.height != h) targets = new Targets(w, h);
        FrameContext c = new FrameContext();
        SceneData s = f.scene;
        c.scene = s;
        c.width = w;
        c.height = h;
        c.eyeY = EYE;
        float cp = (float) Math.cos(Look.pitch);
        s.projection.setPerspective(FOV, (float) w / h, NEAR, FAR);
        c.view.setLookAt(0f, EYE, 0f, cp * (float) Math.cos(Look.yaw), EYE + (float) Math.sin(Look.pitch),
                cp * (float) Math.sin(Look.yaw), 0f, 1f, 0f);
        s.projection.mul(c.view, c.viewProjection);
        c.viewProjection.invert(c.invViewProjection);
        c.output(targets.fbo, w, h);
        targets.clear(s.skyR, s.skyG, s.skyB);
        frame = c;
        return c;
    }

    /** Binds the scene target for drawing. */
    public static void bindTarget() {
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, targets.fbo);
        GL33.glViewport(0, 0, targets.width, targets.height);
    }

    /** Viewpoint's own rain and snow streaks would draw here; the stand-in draws none. */
    public static void drawWeather(SceneData scene, float eyeX, float eyeY, float eyeZ) {
        bindTarget();
    }

    static FrameContext frame() {
        return frame;
    }

    static Targets targets() {
        return targets;
    }
}
