// Stand-in for Project Viewpoint: the weather overlay pass over the finished scene.
package viewpoint.render;

import org.lwjgl.opengl.GL33;

public class WeatherPass {
    /** Viewpoint's own overlay would draw here; the stand-in binds the output and draws nothing. */
    public static void overlay() {
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, WorldRenderer.frame().outputDrawFbo());
    }
}
