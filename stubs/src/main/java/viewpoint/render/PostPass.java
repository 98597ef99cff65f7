// Stand-in for Project Viewpoint: the final pass: the scene onto the window.
package viewpoint.render;

import org.lwjgl.opengl.GL33;

public class PostPass {
    public static void composite(FrameContext f) {
        Targets t = WorldRenderer.targets();
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, t.fbo);
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, 0);
        GL33.glBlitFramebuffer(0, 0, t.width, t.height, 0, 0, f.width, f.height, GL33.GL_COLOR_BUFFER_BIT, GL33.GL_LINEAR);
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
    }
}
