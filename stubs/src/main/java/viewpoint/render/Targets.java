// Stand-in for Project Viewpoint: the frame's render targets, real GL textures at the window size.
package viewpoint.render;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33;

public class Targets {
    public final int width, height;
    /** The scene fbo: hdr colour with the depth-stencil texture. */
    final int fbo;
    public final int hdr, depth, farDepth, normal, albedo;
    private final int velocity;

    Targets(int width, int height) {
        this.width = width;
        this.height = height;
        hdr = texture(GL33.GL_RGBA16F, GL33.GL_RGBA, GL33.GL_FLOAT);
        depth = texture(GL33.GL_DEPTH24_STENCIL8, GL33.GL_DEPTH_STENCIL, GL33.GL_UNSIGNED_INT_24_8);
        farDepth = texture(GL33.GL_R32F, GL33.GL_RED, GL33.GL_FLOAT);
        normal = texture(GL33.GL_RGBA8, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE);
        albedo = texture(GL33.GL_RGBA8, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE);
        velocity = texture(GL33.GL_RG16F, GL33.GL_RG, GL33.GL_FLOAT);
        fbo = GL33.glGenFramebuffers();
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, fbo);
        GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_TEXTURE_2D, hdr, 0);
        GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_DEPTH_STENCIL_ATTACHMENT, GL33.GL_TEXTURE_2D, depth, 0);
        if (GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER) != GL33.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("scene target incomplete");
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
    }

    private int texture(int internal, int format, int type) {
        int t = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, t);
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, internal, width, height, 0, format, type, (ByteBuffer) null);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0);
        return t;
    }

    /** Clears the scene to the sky colour and the far depth to the far plane. */
    void clear(float r, float g, float b) {
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, fbo);
        GL33.glViewport(0, 0, width, height);
        GL33.glClearColor(r, g, b, 1f);
        GL33.glClearDepth(1.0);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT | GL33.GL_STENCIL_BUFFER_BIT);
    }
}
