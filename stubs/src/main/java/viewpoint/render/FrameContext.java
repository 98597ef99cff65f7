// Stand-in for Project Viewpoint: what the drawing passes of one frame share.
package viewpoint.render;

import org.joml.Matrix4f;

public class FrameContext {
    public final Matrix4f view = new Matrix4f();
    public final Matrix4f viewProjection = new Matrix4f();
    public final Matrix4f invViewProjection = new Matrix4f();
    public int width, height;
    /** The eye in render space. */
    public float eyeX, eyeY, eyeZ;
    public SceneData scene;
    /** The far terrain's depth range. */
    public float farNear, farFar;
    private int outputDrawFbo;
    private int[] viewport = new int[4];

    void output(int fbo, int w, int h) {
        outputDrawFbo = fbo;
        viewport = new int[] {0, 0, w, h};
    }

    int outputDrawFbo() {
        return outputDrawFbo;
    }
}
