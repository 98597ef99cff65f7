package vptw;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

/**
 * Paints the marks feet, bodies, wheels and parked cars leave in the snow into a texture that covers a window of
 * ground around the viewer.
 *
 * <p>One instanced quad per mark, six vertices, the stamp shape chosen in the fragment shader and written with max
 * blending. Only marks new since the last frame are drawn; the whole window is redrawn when it moves or one of the
 * epochs runs out.
 *
 * <p>RGBA16F, four numbers a texel: red is how strongly the ground is marked, green the snow fallen when the mark was
 * made, blue and alpha the rain and the clock at that moment. The last three are relative to epochs that are re-based
 * now and then, so they stay small numbers.
 */
final class FootprintDraw {

    /** The texture's edge in texels. */
    static final int SIZE = 2048;
    /** Metres of ground the texture shows, around the viewer. */
    static final int WINDOW = 48;
    /** Metres the origin is locked to, so a drifting origin never shimmers the marks under the camera. */
    static final int STEP = 8;

    /** Marks uploaded per draw call. */
    static final int BATCH = 4096;

    /** Forces a full redraw on the next update. */
    static volatile boolean resetRequested = true;

    /**
     * What the fall channel is cleared to: below anything a real mark writes, so an unwritten texel cannot be
     * confused with a mark.
     */
    static final float EMPTY = -8f;

    private static int tex, fbo, prog, vao, vbo;
    private static boolean failed;

    private static long drawnUpTo;
    /**
     * Never a real origin, so the first update always counts as moved.
     */
    private static int originX = Integer.MIN_VALUE;
    private static int originY;
    private static float epoch;
    private static float rainEpoch;
    private static float timeEpoch;
    private static FloatBuffer upload;

    /** State for the passes that sample the texture.
     *  winX/winY: the world position of the texture's origin; nowRel: the snow fallen by now, relative to the
     *  texture's fall channel; rainRel / timeRel: the same for rain and for the clock.
     *  ready: false if the footprints are switched off or failed this frame.  */
    static float winX, winY, nowRel, rainRel, timeRel;
    static boolean ready;

    private FootprintDraw() {}

    /** Draws the marks new since the last call, or redraws the whole window. False when switched off or failed. */
    static boolean update(float worldCx, float worldCy) {
        // Cleared first so that a disabled, failed or throwing call never leaves the samplers
        // reading a stale window.
        ready = false;
        if (failed || !Settings.footprints) return false;
        try {
            if (tex == 0) init();

            // The viewer's 8 m cell sits centred in the window. For worldCx = 100: floor(12.5) =
            // 12, so 96 - 20 = 76, and the window covers 76..124. Math.floor rather than a cast
            // keeps negative positions on the same grid: -1 gives -8 - 20 = -28.
            int newOriginX = (int) Math.floor(worldCx / STEP) * STEP - (WINDOW - STEP) / 2;
            int newOriginY = (int) Math.floor(worldCy / STEP) * STEP - (WINDOW - STEP) / 2;

            // Read once, so the loop's end and drawnUpTo agree even if more marks arrive
            // meanwhile.
            long total = Footprints.total;
            float now = Storm.fallen;
            float nowRain = Storm.rained;
            float nowTime = Footprints.now();
            // Redraw from scratch when the window moved, too many marks are new, or a relative value would grow
            // too large (or went backwards).
            boolean full = resetRequested
                    || newOriginX != originX || newOriginY != originY
                    || total - drawnUpTo > BATCH * 8L
                    || now - epoch > 30f || now < epoch
                    || nowRain - rainEpoch > 1000f || nowRain < rainEpoch
                    || nowTime - timeEpoch > 1000f || nowTime < timeEpoch;

            GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, fbo);
            GL33.glViewport(0, 0, SIZE, SIZE);

            // The first mark still to draw; a full redraw starts from the oldest one still kept.
            long drawFrom = drawnUpTo;
            if (full) {
                resetRequested = false;
                originX = newOriginX; originY = newOriginY;
                // Re-basing keeps the stored values near zero. Half floats near 1000 are only
                // exact to 0.5.
                epoch = now; rainEpoch = nowRain; timeEpoch = nowTime;
                // No mark, the fall channel at EMPTY, rain and clock far in the past.
                float[] cleared = new float[]{0f, EMPTY, -2000f, -2000f};
                GL33.glClearBufferfv(GL33.GL_COLOR, 0, cleared);
                // Only the newest Footprints.MAX marks are kept, in a ring, so older indices no
                // longer hold their mark.
                drawFrom = Math.max(0L, total - Footprints.MAX);
            }

            if (total > drawFrom) {
                GL33.glUseProgram(prog);
                GL33.glUniform1f(GlLoc.loc(prog, "uWindow"), WINDOW);
                GL33.glBindVertexArray(vao);
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
                GL33.glEnable(GL33.GL_BLEND);
                // The maximum is taken per channel. Where marks overlap, green, blue and alpha
                // also keep the larger value, not the stronger mark's own.
                GL33.glBlendEquation(GL33.GL_MAX);

                int count = 0;
                for (long i = drawFrom; i < total; i++) {
                    // i is never negative, so k stays in 0..MAX-1.
                    int k = (int) (i % Footprints.MAX);
                    float x = Footprints.px[k], y = Footprints.py[k];
                    // Anything outside the window is not on this texture. One metre of slack so a mark whose
                    // centre is off but whose quad is not never pops in and out.
                    if (x < originX - 1 || y < originY - 1 || x > originX + WINDOW + 1 || y > originY + WINDOW + 1)
                        continue;
                    upload.put(x - originX).put(y - originY)
                            // heading, snow fallen then (rel.); kind, length, width, tread offset / strength
                            .put(Footprints.pa[k]).put(Math.max(-7f, Footprints.pf[k] - epoch))
                            .put(Footprints.pk[k]).put(Footprints.pl[k]).put(Footprints.pw[k]).put(Footprints.po[k]);
                    // Rain and clock relative to their epochs; a clock of 30000 or more is written as 3000.
                    float at = Footprints.pt[k];
                    // -1999 stays above the -2000 of a cleared texel. A mark stamped at NEVER or
                    // later is written as 3000, beyond the 1000 the clock epoch may drift before a
                    // full redraw.
                    upload.put(Math.max(-1999f, Footprints.pr[k] - rainEpoch))
                            .put(at >= Footprints.NEVER ? 3000f : Math.max(-1999f, at - timeEpoch))
                            .put(0f).put(0f);
                    // upload holds exactly BATCH marks, so it must be flushed before one more is
                    // put.
                    if (++count == BATCH) { flush(count); count = 0; }
                }
                if (count > 0) flush(count);

                // Back to the default blend equation.
                GL33.glBlendEquation(GL33.GL_FUNC_ADD);
            }
            // Marks skipped as outside the window are not retried. A moved window forces a full
            // redraw anyway.
            drawnUpTo = total;

            winX = originX; winY = originY;
            // Relative to the same epochs as the texels, so the samplers compare like with like.
            nowRel = now - epoch;
            rainRel = nowRain - rainEpoch;
            timeRel = nowTime - timeEpoch;
            ready = true;
            return true;
        } catch (Throwable t) {
            // Sticky: later calls return at once, with no retry for the rest of the session.
            failed = true;
            Log.error("footprints in the snow (switched off for this session)", t);
            return false;
        }
    }

    /**
     * Uploads the marks gathered so far and draws one instance per mark, then empties the buffer
     * for the next batch.
     */
    private static void flush(int count) {
        // flip limits the upload to the floats actually put. clear readies the buffer for reuse.
        upload.flip();
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, upload, GL33.GL_STREAM_DRAW);
        // Six vertices with no per-vertex data: the vertex shader builds the two triangles from
        // gl_VertexID.
        GL33.glDrawArraysInstanced(GL33.GL_TRIANGLES, 0, 6, count);
        upload.clear();
    }

    /** The mark texture. */
    static int texture() { return tex; }

    /**
     * Creates the texture, its framebuffer, the program and the instanced layout. Every binding it
     * changes is put back, so the caller's GL state is unchanged.
     */
    private static void init() {
        int prevTex = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D);
        int pbo = GL33.glGetInteger(GL33.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // With an unpack buffer bound, the null data below would be read as an offset into it.
        GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, 0);

        tex = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, tex);
        // RGBA16F: four numbers a texel.
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA16F, SIZE, SIZE, 0,
                GL33.GL_RGBA, GL33.GL_FLOAT, (FloatBuffer) null);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        // Clamped so that samples at the window's edge do not wrap to the opposite side.
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, prevTex);
        GL33.glBindBuffer(GL33.GL_PIXEL_UNPACK_BUFFER, pbo);

        int prevFbo = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING);
        fbo = GL33.glGenFramebuffers();
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, fbo);
        GL33.glFramebufferTexture2D(GL33.GL_DRAW_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_TEXTURE_2D, tex, 0);
        int status = GL33.glCheckFramebufferStatus(GL33.GL_DRAW_FRAMEBUFFER);
        // Restored before the status check, so a failure does not leave this framebuffer bound.
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, prevFbo);
        if (status != GL33.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("track map framebuffer 0x" + Integer.toHexString(status));

        prog = AmbientDraw.program(VS, FS);

        int prevVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
        int prevVbo = GL33.glGetInteger(GL33.GL_ARRAY_BUFFER_BINDING);
        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        // Twelve floats a mark: three vec4 attributes, one set per instance.
        GL33.glEnableVertexAttribArray(0);
        GL33.glVertexAttribPointer(0, 4, GL33.GL_FLOAT, false, 12 * Float.BYTES, 0L);
        // A divisor of 1 steps these attributes once per instance, not per vertex.
        GL33.glVertexAttribDivisor(0, 1);
        GL33.glEnableVertexAttribArray(1);
        GL33.glVertexAttribPointer(1, 4, GL33.GL_FLOAT, false, 12 * Float.BYTES, 4L * Float.BYTES);
        GL33.glVertexAttribDivisor(1, 1);
        GL33.glEnableVertexAttribArray(2);
        GL33.glVertexAttribPointer(2, 4, GL33.GL_FLOAT, false, 12 * Float.BYTES, 8L * Float.BYTES);
        GL33.glVertexAttribDivisor(2, 1);
        GL33.glBindVertexArray(prevVao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, prevVbo);

        // Twelve floats a mark, matching the stride above.
        upload = BufferUtils.createFloatBuffer(BATCH * 12);
        Log.info("footprints in the snow ready");
    }

    /**
     * Corners 0..5 give (-1,-1), (1,-1), (1,1) and (-1,-1), (1,1), (-1,1): two triangles over the
     * square. A mark at x = 24 in a 48 m window lands at clip 0, the centre.
     */
    static final String VS = String.join("\n",
        "#version 330 core",
        "layout(location = 0) in vec4 aPos;                      // x, y in the window, facing, snow fallen (rel.)",
        "layout(location = 1) in vec4 aKind;                     // kind (0 boot, 1 body, 2 tyre, 3 shelter, 4 body shelter), length, width, tread offset / strength",
        "layout(location = 2) in vec4 aStamp;                    // 3.13: rain fallen, time (relative)",
        "uniform float uWindow;",
        "out vec2 vLocal;",
        "flat out float vFallen;",
        "flat out vec4 vKind;",
        "flat out vec2 vStamp;",
        "void main() {",
        "  int c = gl_VertexID;",
        "  vStamp = aStamp.xy;",
        "  vec2 q = vec2((c == 1 || c == 2 || c == 4) ? 1.0 : -1.0, (c == 2 || c == 4 || c == 5) ? 1.0 : -1.0);",
        "  // a little larger than the mark: the soft edge",
        "  vec2 ext = aKind.x < 0.5 ? vec2(0.17, 0.075) : vec2(aKind.y * 0.5 + 0.06, aKind.z * 0.5 + 0.05);",
        "  vLocal = q * ext;",
        "  vFallen = aPos.w;",
        "  vKind = aKind;",
        "  vec2 f = vec2(cos(aPos.z), sin(aPos.z)), s = vec2(-f.y, f.x);",
        "  vec2 p = aPos.xy + f * vLocal.x + s * vLocal.y;",
        "  gl_Position = vec4(p / uWindow * 2.0 - 1.0, 0.0, 1.0);",
        "}"
    );

    // The shape of each kind of mark. Red is how strongly the ground is marked, green the snow fallen when it was
    // made, blue and alpha its rain and clock. Written with GL_MAX: two marks on top of each other keep the stronger.
    static final String FS = String.join("\n",
        "#version 330 core",
        "in vec2 vLocal;",
        "flat in float vFallen;",
        "flat in vec4 vKind;",
        "flat in vec2 vStamp;",
        "out vec4 fragColor;",
        "float blob(vec2 l, vec2 c, vec2 r) { return 1.0 - smoothstep(0.7, 1.0, length((l - c) / r)); }",
        "void main() {",
        "  vec2 l = vLocal;",
        "  float m;",
        "  if (vKind.x < 0.5) {",
        "    // along the foot (x: heel .. toe) and across (y): one sole, the ball and toes wider than the heel",
        "    float toe = blob(l, vec2(0.045, 0.0), vec2(0.105, 0.058)), heel = blob(l, vec2(-0.095, 0.0), vec2(0.07, 0.046));",
        "    float arch = blob(l, vec2(-0.03, 0.0), vec2(0.09, 0.04));",
        "    m = max(max(toe, heel), arch);",
        "  } else if (vKind.x < 1.5 || vKind.x > 3.5) {",
        "    // a body: head, shoulders and chest, hips, legs, arms by its sides, scaled to its length",
        "    float k = vKind.y / 1.8;",
        "    vec2 b = l / k;",
        "    m = blob(b, vec2(0.74, 0.0), vec2(0.13, 0.11));",
        "    m = max(m, blob(b, vec2(0.30, 0.0), vec2(0.26, 0.24)));",
        "    m = max(m, blob(b, vec2(-0.05, 0.0), vec2(0.20, 0.19)));",
        "    m = max(m, blob(b, vec2(-0.55, 0.10), vec2(0.38, 0.085)));",
        "    m = max(m, blob(b, vec2(-0.55, -0.10), vec2(0.38, 0.085)));",
        "    m = max(m, blob(b, vec2(0.18, 0.31), vec2(0.30, 0.07)));",
        "    m = max(m, blob(b, vec2(0.18, -0.31), vec2(0.30, 0.07)));",
        "    m *= vKind.x > 3.5 ? vKind.w : 0.9;                    // 3.13: where a body lay, as much as it kept off",
        "  } else if (vKind.x > 2.5) {",
        "    // 3.13: the ground a parked car kept dry (or clear of snow): its outline, softer at the edges",
        "    vec2 e = vec2(vKind.y, vKind.z) * 0.5;",
        "    vec2 o = max(abs(l) - (e - 0.35), 0.0);",
        "    m = (1.0 - smoothstep(0.0, 0.35, length(o))) * vKind.w;",
        "  } else {",
        "    // a tyre: a band its width, soft at the sides, with a chevron tread along the ground",
        "    float w = vKind.z * 0.5;",
        "    float across = 1.0 - smoothstep(w * 0.75, w, abs(l.y));",
        "    float along = 1.0 - smoothstep(vKind.y * 0.5, vKind.y * 0.5 + 0.05, abs(l.x));",
        "    float tread = step(0.45, fract((l.x + vKind.w + abs(l.y) * 0.8) / 0.075));",
        "    m = across * along * (0.8 + 0.2 * tread);",
        "  }",
        "  if (m < 0.02) discard;",
        "  fragColor = vec4(m, vFallen, vStamp.x, vStamp.y);",
        "}"
    );
}
