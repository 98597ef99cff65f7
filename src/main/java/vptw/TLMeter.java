package vptw;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;

/**
 * Eye adaptation: the HDR scene is metered on the GPU into a 32x18 grid of mean
 * log-luminance cells, read back asynchronously through a small ring of PBOs, and turned
 * into a weighted histogram. From that the exposure multiplier and the rod-vision weight
 * are eased toward their targets once per frame.
 *
 * A Gaussian weights the grid: the centre of view counts most, the edges least.
 */
public final class TLMeter
{
    static final int W = 32, H = 18, N = W * H;
    /**
     * Each bin spans 26/96 ≈ 0.27 stops.
     */
    private static final int BINS = 96;                     // 26 stops over the eye's operating range
    /**
     * Cells outside these log2 limits are clamped into the first or last bin.
     */
    private static final float LOG_MIN = -18f, LOG_MAX = 8f;

    // ---- frame bookkeeping: measure exactly once per frame ----
    private static volatile long frame;
    /**
     * Starts below any frame id, so the first measure() call always runs.
     */
    private static long measuredFrame = -1;
    private static boolean failed, glReady;

    // ---- GL objects: created lazily on the correct context's render thread ----
    private static int program, vao, fbo, texture, sampler, uSrc;
    /**
     * pbo[i] pairs with fence[i]; a nonzero fence marks that slot's read as still pending.
     */
    private static final int[] pbo = new int[3];
    private static final long[] fence = new long[3];
    /**
     * Next slot to fill, which is also the oldest in-flight read; collect() starts here for that
     * reason.
     */
    private static int head;
    private static final float[] cells = new float[N];
    private static final float[] weight = new float[N];     // foveal Gaussian weights

    // ---- CPU-side state ----
    private static final float[] binW = new float[BINS], binV = new float[BINS];
    private static long lastNs;
    /**
     * Never reset, so the reference is seeded once per session.
     */
    private static boolean calibrated;

    /**
     * Four color-write flags are read into this buffer.
     */
    private static final java.nio.ByteBuffer colorMask =
            java.nio.ByteBuffer.allocateDirect(16).order(java.nio.ByteOrder.nativeOrder());
    // Scratch buffer for the viewport read in sample(), allocated once.
    private static final java.nio.IntBuffer viewport = java.nio.ByteBuffer.allocateDirect(64)
            .order(java.nio.ByteOrder.nativeOrder()).asIntBuffer();

    // ---- published state: read by the GLSL boundary and the HUD ----
    /** Current exposure multiplier (1.0 relaxed). */
    public static volatile float adapt = 1f;
    /** Rod-vision weight, 0..1. */
    public static volatile float purkinje = 0f;
    /** Last measured luminance in linear units; -1 before the first reading. */
    public static volatile float measured = -1f;
    /** The target behind adapt, before the easing. */
    public static volatile float target = 1f;
    /**
     * The luminance the eye treats as a normal day. Seeded by the first clear, sunny outdoor
     * reading of the session and then slowly pulled along by later ones.
     */
    public static volatile float reference = 0.22f;
    /** Meter readings taken this session. */
    public static volatile long samples;

    /**
     * One oversized triangle with corners (-1,-1), (3,-1) and (-1,3) covers the whole clip square.
     * Positions come from gl_VertexID, so the draw needs no vertex buffer.
     */
    private static final String VS = "#version 330\nconst vec2 P[3] = vec2[3](vec2(-1.0, -1.0), vec2(3.0, -1.0), vec2(-1.0, 3.0));\nvoid main() { gl_Position = vec4(P[gl_VertexID], 0.0, 1.0); }\n";
    /**
     * Each fragment is one cell of the 32x18 target and averages log2 luminance over a 4x4 grid of
     * bilinear taps. With a 1920x1080 source a cell covers 60x60 pixels, and each tap blends a 2x2
     * block of them.
     */
    private static final String FS = "#version 330\nuniform sampler2D uSrc;\nout float outLog;\nvoid main() {\n  vec2 cell = floor(gl_FragCoord.xy);\n  vec2 size = vec2(32.0, 18.0);\n  float sum = 0.0;\n  for (int j = 0; j < 4; j++) for (int i = 0; i < 4; i++) {\n    vec2 uv = (cell + (vec2(float(i), float(j)) + 0.5) / 4.0) / size;\n    vec3 c = textureLod(uSrc, uv, 0.0).rgb;\n    float l = dot(c, vec3(0.2126, 0.7152, 0.0722));\n    if (!(l >= 0.0) || l > 60000.0) l = 0.0;\n    sum += log2(l + 1.0e-4);\n  }\n  outLog = sum / 16.0;\n}\n";

    static {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                float dx = (x + 0.5f) / W - 0.5f;
                // The peak sits at 0.48 of the grid height from row 0, not at 0.5.
                float dy = (y + 0.5f) / H - 0.48f;
                // Weights run from 1.0 at the peak to about 0.30 in the corners, where the
                // exponential term is exp(-(0.234/0.06 + 0.204/0.07)) ≈ 0.001. Edges still count
                // for roughly a third.
                weight[y * W + x] = 0.3f + 0.7f * (float) Math.exp(-(dx * dx / 0.06f + dy * dy / 0.07f));
            }
        }
    }

    private TLMeter() {}

    // ---- frame clock ----

    /** Called by the frame patch at SceneDrawer.drawFrame entry. */
    public static void frameBegin() { frame++; }

    /**
     * The current frame id. While the meter is unavailable it reads as a wall clock in 4 ms
     * buckets instead.
     */
    public static long frameId() { return TLVP.meterOk ? frame : System.nanoTime() / 4_000_000L; }

    /** True when the meter is permanently dead this session. */
    public static boolean failed() { return failed; }

    /** Back to a relaxed eye. */
    static void reset()
    {
        adapt = 1f;
        purkinje = 0f;
        // The next step then assumes 1/60 s. measured, reference and calibration are left as they
        // are.
        lastNs = 0;
    }

    /**
     * Once per frame, from PostPass.composite: collect finished read-backs, start this
     * frame's measurement and advance the eye.
     */
    public static void measure()
    {
        if (failed || !TLVP.meterOk) return;
        // frame only advances in the drawFrame hook. Repeated composite calls within one drawn
        // frame therefore measure once.
        if (measuredFrame == frame) return;                 // measure once per frame
        measuredFrame = frame;
        try {
            long now = System.nanoTime();
            // The first step after a reset assumes a 60 Hz frame; later steps are capped at 0.25 s.
            float dt = lastNs == 0 ? 1f / 60f : clamp((now - lastNs) * 1e-9f, 0f, 0.25f);
            lastNs = now;

            // When adaptation is off, disabled, or the iris is drawn, the eye relaxes toward 1
            // instead of measuring.
            boolean seeing = TLSettings.enabled && TLSettings.adaptation > 0
                    && !TLVP.irisDrawn();

            if (seeing) {
                if (!glReady) setup();
                // Earlier reads are collected before this frame's read is queued. A reading is
                // therefore at least one frame old, and the slot just filled is never polled in
                // the same call.
                collect();
                sample();                       // may skip itself; the eye then holds
            }
            adaptStep(dt, seeing);
        } catch (Throwable t) {                 // a dead meter beats a dead scene
            // failed is never cleared: measure() returns at once from here on and the eye stays at
            // 1.
            failed = true;
            adapt = 1f;
            purkinje = 0f;
            TLLog.error("eye adaptation (exposure stays at Viewpoint's)", t);
        }
    }

    // ---- GL ----

    private static void setup()
    {
        int vs = shader(GL20.GL_VERTEX_SHADER, VS), fs = shader(GL20.GL_FRAGMENT_SHADER, FS);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL11.GL_TRUE)
            throw new IllegalStateException("meter program link: " + GL20.glGetProgramInfoLog(program));
        uSrc = GL20.glGetUniformLocation(program, "uSrc");

        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        vao = GL30.glGenVertexArrays();             // CORE profile has no default VAO
        GL30.glBindVertexArray(prevVao);

        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);   // glTexImage2D must not read a bound PBO as pixels
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, W, H, 0, GL11.GL_RED, GL11.GL_FLOAT,
                (FloatBuffer) null);
        // The meter texture has one level, so a non-mipmap min filter keeps it complete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, prevUnpack);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);

        // Binding GL_FRAMEBUFFER replaces both the draw and read bindings, so each is saved and
        // restored separately.
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, texture, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("meter framebuffer incomplete: " + status);

        // A sampler object on unit 0 gives linear, clamped sampling of the HDR texture without
        // changing that texture's own parameters.
        sampler = GL33.glGenSamplers();
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);   // the bilinear 4x4 decimation
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        int prevPbo = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        for (int i = 0; i < pbo.length; i++) {
            pbo[i] = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo[i]);
            // Each PBO holds one full grid: 576 floats, 2304 bytes.
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (long) N * 4, GL15.GL_STREAM_READ);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPbo);

        // Set only once every object exists. A throw earlier sets failed instead, so setup is
        // never retried.
        glReady = true;
        TLLog.info("eye adaptation meter ready (" + W + "x" + H + " cells, asynchronous read-back)");
    }

    private static int shader(int type, String src)
    {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE)
            throw new IllegalStateException("meter shader compile: " + GL20.glGetShaderInfoLog(s));
        return s;
    }

    private static void sample() throws IllegalAccessException
    {
        // Meters Viewpoint's current HDR target into the cell grid and queues the read-back;
        // skipped when there is no target or the ring is full. All touched GL state is restored.
        Object wr = TLVP.wrTargets.get(null);
        if (wr == null) return;
        int hdr = TLVP.tHdr.getInt(wr);
        if (hdr == 0 || TLVP.tWidth.getInt(wr) <= 0 || TLVP.tHeight.getInt(wr) <= 0) return;
        if (fence[head] != 0) return;               // ring full: skip rather than stall

        int prog = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int vaoB = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int pbuf = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int rowLen = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int skipPx = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int align = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        viewport.clear();
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int vx = viewport.get(0), vy = viewport.get(1), vw = viewport.get(2), vh = viewport.get(3);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND), depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean scis = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        colorMask.clear();
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
        // Unit 0 is made active before its texture and sampler bindings are saved. Those bindings
        // are per unit, and the draw overwrites unit 0's.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int texB = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int sampB = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);

        // Earlier errors are drained so the check after the draw reports only this pass. Capping
        // at 16 reads keeps the loop finite.
        for (int k = 0; k < 16 && GL11.glGetError() != 0; k++) {}   // clear, bounded
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL11.glViewport(0, 0, W, H);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glColorMask(true, true, true, true);
            // Tight packing: a 32-float row is 128 bytes, which alignment 4 divides, so exactly
            // 2304 bytes reach the PBO.
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);

            GL20.glUseProgram(program);
            GL20.glUniform1i(uSrc, 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, hdr);
            GL33.glBindSampler(0, sampler);
            GL30.glBindVertexArray(vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo[head]);
            GL11.glReadPixels(0, 0, W, H, GL11.GL_RED, GL11.GL_FLOAT, 0L);   // -> PBO, no stall
            fence[head] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // With three slots at most three reads are ever in flight.
            head = (head + 1) % pbo.length;
            int err = GL11.glGetError();
            if (err != 0) throw new IllegalStateException("GL error " + err + " in the light meter");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbuf);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, rowLen);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, skipPx);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, align);
            GL33.glBindSampler(0, sampB);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texB);
            GL13.glActiveTexture(unit);
            GL30.glBindVertexArray(vaoB);
            GL20.glUseProgram(prog);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL11.glViewport(vx, vy, vw, vh);
            if (blend) GL11.glEnable(GL11.GL_BLEND);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            if (scis) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
                    colorMask.get(2) != 0, colorMask.get(3) != 0);
        }
    }

    /** Drain whichever reads completed (fence signalled) and analyse each. */
    private static void collect()
    {
        // The pack binding is saved once, and only if a buffer actually gets mapped.
        int bound = -1;
        for (int k = 0; k < pbo.length; k++) {
            int i = (head + k) % pbo.length;        // oldest in-flight first
            if (fence[i] == 0) continue;
            int st = GL32.glClientWaitSync(fence[i], 0, 0L);                 // non-blocking poll
            if (st == GL32.GL_WAIT_FAILED) {        // failed fence: drop the sample, never read it
                GL32.glDeleteSync(fence[i]);
                fence[i] = 0L;
                TLLog.warnOnce("meterfence", "light meter: a GPU fence failed; that sample was skipped");
                continue;
            }
            if (st != GL32.GL_ALREADY_SIGNALED && st != GL32.GL_CONDITION_SATISFIED) break;   // newer ones aren't done either
            GL32.glDeleteSync(fence[i]);
            fence[i] = 0L;
            if (bound < 0) bound = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo[i]);
            java.nio.ByteBuffer bb = GL30.glMapBufferRange(GL21.GL_PIXEL_PACK_BUFFER, 0, (long) N * 4,
                    GL30.GL_MAP_READ_BIT);
            // The fence is already deleted, so the slot is free again and that reading is lost.
            if (bb == null) continue;
            FloatBuffer fb = bb.order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
            // A short buffer leaves the remaining cells at their previous values.
            fb.get(cells, 0, Math.min(N, fb.remaining()));
            GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
            // Every completed read is analysed in turn. measured ends at the newest one, while
            // samples counts them all.
            analyse();
        }
        if (bound >= 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, bound);
    }

    /**
     * Builds a foveal-weighted histogram of the cells' log-luminance and takes the weighted
     * mean of its middle mass (between the 5% and 93% cumulative marks) as the measurement.
     */
    static void analyse()
    {
        Arrays.fill(binW, 0f);
        Arrays.fill(binV, 0f);
        float total = 0f;
        for (int i = 0; i < N; i++) {
            float v = cells[i];
            // Non-finite cells add no weight.
            if (!Float.isFinite(v)) continue;
            v = Math.max(LOG_MIN, Math.min(LOG_MAX - 0.001f, v));
            // A cell at log2 0 lands in bin (0 + 18) / 26 * 96 = 66.5, so bin 66. Clamping to
            // 7.999 keeps the top at bin 95.
            int bin = (int) ((v - LOG_MIN) / (LOG_MAX - LOG_MIN) * BINS);
            binW[bin] += weight[i];
            binV[bin] += weight[i] * v;
            total += weight[i];
        }
        // With no usable cell, measured and samples keep their old values.
        if (total <= 0f) return;

        // The cut is asymmetric: the darkest 5% and the brightest 7% of the weight are left out.
        float lo = total * 0.05f, hi = total * 0.93f;        // the middle mass
        float cum = 0f, wSum = 0f, vSum = 0f;
        for (int b = 0; b < BINS; b++) {
            float bw = binW[b];
            if (bw <= 0f) continue;
            float c0 = cum, c1 = cum + bw;
            cum = c1;
            float overlap = Math.max(0f, Math.min(c1, hi) - Math.max(c0, lo));
            if (overlap <= 0f) continue;
            // Example: lo = 20 and a bin spanning cumulative 10..30 (bw 20) give overlap 10 and
            // frac 0.5, so half its weight and half its weighted value count.
            float frac = overlap / bw;               // a bin straddling a cut edge contributes in part
            wSum += bw * frac;
            vSum += binV[b] * frac;
        }
        if (wSum <= 0f) return;
        // The mean is taken over log2 values, so this is a geometric mean: a mean of -2 gives
        // 0.25.
        measured = (float) Math.pow(2.0, vSum / wSum);   // back to linear units
        samples++;
    }

    /**
     * Advances the eye by one frame: updates the reference on clear outdoor views, sets the
     * target as reference/measured, eases adapt toward it in log2 space and follows it with
     * the rod-vision weight. Without a fresh measurement the eye relaxes toward unity.
     */
    static void adaptStep(float frameTime, boolean fresh)
    {
        // A non-positive or NaN adapt restarts from 1 so the logs below stay finite.
        float current = adapt > 0f && Float.isFinite(adapt) ? adapt : 1f;
        // fresh only says measuring is on; between readings the last measured value is reused.
        // Before the first reading measured is -1, so this branch relaxes.
        if (!fresh || measured <= 0f) {
            // Not seeing: relax toward unity with a half-second time constant.
            adapt = current + (1f - current) * (1f - (float) Math.exp(-frameTime / 0.5f));
            // Same half-second constant: at 60 Hz each frame keeps exp(-1/30) ≈ 96.7% of the rod
            // weight.
            purkinje *= (float) Math.exp(-frameTime / 0.5f);
            target = 1f;
            return;
        }

        float seen = measured;
        // During a flash the reference and adapt are frozen, but target still updates.
        boolean extreme = TLFeed.lightning > 0.12f;
        float sceneLogLum = (float) (Math.log(seen) / Math.log(2.0));
        // Calibrate only on a clear, sunny, open-sky daytime view and never during a flash:
        // the first such view seeds the reference, later ones pull it along with a 20 s time constant.
        if (!extreme && TLFeed.eyeSky > 0.7f && TLFeed.night < 0.1f
                && TLFeed.overcast < 0.5f && TLFeed.sunSine > 0.25f) {
            if (!calibrated) {
                reference = clamp(seen, 0.03f, 3f);
                calibrated = true;
            } else {
                // The pull works in log space. At 60 Hz each frame moves 1 - exp(-1/1200) ≈ 0.08%
                // of the log distance, about 63% after 20 s.
                reference = clamp((float) Math.exp(Math.log(reference)
                        + (Math.log(seen) - Math.log(reference)) * (1.0 - Math.exp(-frameTime / 20.0))), 0.03f, 3f);
            }
        }
        // Example: reference 0.22, seen 0.055 and strength 1 give goal 4, two stops brighter;
        // strength 0.5 gives 2.
        float goal = clamp((float) Math.pow(reference / seen, TLSettings.strength()),
                TLSettings.minAdapt(), TLSettings.maxAdapt());
        // target is published before the flash check. The HUD shows the goal even while the eye
        // holds, and adapt and purkinje stay frozen.
        target = goal;
        // During a lightning flash the eye holds still.
        if (extreme) return;

        // Ease in log2 space: opening up (brightening) is slower than closing down, and each
        // step is capped at 2.5 stops per second.
        double currentEv = Math.log(current) / Math.log(2.0);
        double targetEv = Math.log(goal) / Math.log(2.0);
        // The floor of 0.25 caps the time constants at 10.4 s for opening and 2.2 s for closing.
        float speed = Math.max(0.25f, TLSettings.adaptationSpeed);
        double step = (targetEv - currentEv)
                * (1.0 - Math.exp(-frameTime / (targetEv > currentEv ? 2.6 / speed : 0.55 / speed)));
        // Example: opening from 0 to 2 EV at speed 1 moves 2 * (1 - exp(-1/156)) ≈ 0.013 stops in
        // the first 60 Hz frame. That is under the cap of 0.042 stops.
        double limit = 2.5 * frameTime;
        adapt = (float) Math.pow(2.0, currentEv + Math.max(-limit, Math.min(limit, step)));
        // Rod vision rises as the measured scene falls below about -5 log2, scaled by how far
        // the eye has opened up; with adaptation on that scale never drops under 0.35.
        float opened = TLFeed.smooth(1.05f, 1.6f, adapt);
        float gate = Math.max(opened, TLSettings.adaptation > 0 ? 0.35f : 0f);
        float rod = (1f - TLFeed.smooth(-8.4f, -5.0f, sceneLogLum)) * gate;
        // The rod weight eases with a 4 s time constant.
        purkinje += (rod - purkinje) * (1f - (float) Math.exp(-frameTime / 4f));
    }

    static float clamp(float value, float low, float high)
    {
        // NaN fails both comparisons and is returned unchanged.
        return value < low ? low : value > high ? high : value;
    }

}
