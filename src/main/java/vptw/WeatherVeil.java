/*
 * Draws a full-screen weather veil over the frame's output when any of three effects is wanted:
 * wind-driven rain sheets, the regional map's precipitation and fog, or the glow of lamps and
 * beams. atOverlay checks settings, targets and the frame's scene, then calls drawGL. drawGL saves
 * the GL state it touches and binds depth, far depth and the region texture on units 15 to 17. It
 * runs the veil shader either straight into the output with premultiplied blending, or into a
 * half-resolution target that a blit then blends in; it checks for GL errors and restores the
 * saved state in a finally block. Any throwable sets failed, which keeps the veil off for the rest
 * of the session. uploadExposure separately keeps a 64 x 64 open-sky texture current, uploading it
 * only when the grid changed.
 */
package vptw;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;

/**
 * Weather to the horizon, drawn over Viewpoint's output when its weather pass draws its overlay: sheets of rain
 * sweeping past in the distance, the storms and fog banks of the regional map where they are, and lamps and beams
 * glowing in fog, rain and snow. Also hands the cover and water passes the scene's open-sky grid.
 */
public final class WeatherVeil {
    private WeatherVeil() {}

    // texture units: 15 depth, 16 far depth, 17 regional map, 18 the half-resolution veil
    private static final int UNIT = 15;

    /**
     * Set in atOverlay's catch and never cleared in this class, so one failure turns the veil off
     * until the session ends.
     */
    private static boolean failed;
    /**
     * Built lazily by init; veilProg 0 means init has not run yet. Both programs are drawn with
     * three vertices and this otherwise empty vertex array.
     */
    private static int veilProg, blitProg, vao;

    /** Whether the veil was drawn this frame. */
    public static volatile boolean drawn;

    /** Whether a failure switched the veil off for the rest of the session. */
    public static boolean failed() { return failed; }

    /** On entry to Viewpoint's WeatherPass.overlay. */
    public static void atOverlay() {
        // Cleared before any check, so every early return reports that no veil was drawn this
        // frame.
        drawn = false;
        if (failed || !Settings.enabled || !VP.targetsOk) return;
        try {
            // When VP.irisDrawn reports true, nothing is drawn here.
            if (VP.irisDrawn()) return;
            Object fo = VP.frame(), so = VP.frameScene();
            // Both come back as Object; the scene must be a SceneData, or the frame is skipped.
            if (fo == null || !(so instanceof SceneData)) return;
            boolean sheets = Settings.farWeather && Storm.rainSheets > 0f;
            boolean region = Settings.farWeather && RegionView.active();
            boolean lights = WeatherLights.weather();
            // Returning here when no effect is wanted avoids saving and restoring the GL state for
            // nothing.
            if (!sheets && !region && !lights) return;
            SceneData s = (SceneData) so;
            // no light in the chain yet: nothing to match the veil to
            float target = OverlayLight.target(s);
            // Written as !(target > 0f) so a NaN target is rejected too, since every comparison
            // with NaN is false.
            if (!(target > 0f)) return;
            // The frame is cast without a check; if it is not a FrameContext, the
            // ClassCastException lands in the catch below like any other failure.
            drawGL(s, (FrameContext) fo, target, sheets, region, lights);
        } catch (Throwable t) {
            // Catches Throwable, which includes the IllegalStateException drawGL throws on a GL
            // error, so any failure disables the veil rather than reaching the caller.
            failed = true;
            Log.error("weather to the horizon (switched off for this session)", t);
        }
    }

    /**
     * Scratch arrays shared by every call: m16 carries the inverse view-projection to
     * glUniformMatrix4fv, and tint receives OverlayLight.lift's result.
     */
    private static final float[] m16 = new float[16];
    private static final float[] tint = new float[3];

    private static void drawGL(SceneData s, FrameContext f, float target, boolean sheets, boolean region,
                               boolean lights) throws Exception {
        // Each piece of state the veil changes is read here, so the finally block can return the
        // host renderer to exactly what it had. The active unit is read before the loop below
        // switches units.
        int prevProg = GL33.glGetInteger(GL33.GL_CURRENT_PROGRAM);
        int prevVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
        int prevUnit = GL33.glGetInteger(GL33.GL_ACTIVE_TEXTURE);
        int prevReadFbo = GL33.glGetInteger(GL33.GL_READ_FRAMEBUFFER_BINDING);
        int prevWriteFbo = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] prevViewport = new int[4];
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, prevViewport);
        boolean prevBlend = GL33.glIsEnabled(GL33.GL_BLEND);
        boolean prevDepth = GL33.glIsEnabled(GL33.GL_DEPTH_TEST);
        boolean prevCull = GL33.glIsEnabled(GL33.GL_CULL_FACE);
        boolean prevScissor = GL33.glIsEnabled(GL33.GL_SCISSOR_TEST);
        boolean prevMask = GL33.glGetBoolean(GL33.GL_DEPTH_WRITEMASK);
        int prevSrcRgb = GL33.glGetInteger(GL33.GL_BLEND_SRC_RGB);
        int prevDstRgb = GL33.glGetInteger(GL33.GL_BLEND_DST_RGB);
        int prevSrcA = GL33.glGetInteger(GL33.GL_BLEND_SRC_ALPHA);
        int prevDstA = GL33.glGetInteger(GL33.GL_BLEND_DST_ALPHA);
        int prevEqRgb = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_RGB);
        int prevEqA = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_ALPHA);
        // Four units, UNIT to UNIT + 3 (15 to 18): depth, far depth, regional map and
        // half-resolution veil. The texture and sampler binding of each is kept.
        int[] prevUnits = new int[4];
        int[] prevUnitSamp = new int[prevUnits.length];
        for (int i = 0; i < prevUnits.length; i++) {
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT + i);
            prevUnits[i] = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D);
            prevUnitSamp[i] = GL33.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }
        try {
            // glGetError returns one stored flag per call, so up to 16 calls drain leftovers from
            // earlier code, and the check after drawing reports only this draw's errors.
            for (int i = 0; i < 16 && GL33.glGetError() != GL33.GL_NO_ERROR; i++) {
            } // clear inherited errors, so the check below is ours
            // Called inside the try, so a shader build failure still restores state before it
            // reaches atOverlay's catch.
            init();

            // the regional map around the camera on unit 17, in world squares (render x/z = -(world) - origin)
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT + 2);
            // Sampler 0 unbinds any sampler object on the unit, so the bound texture's own
            // filtering and wrap parameters apply.
            GL33.glBindSampler(UNIT + 2, 0);
            // Converts the eye from render space back to world squares: for eyeX -100.5 and
            // originX 20, camX is 100.5 - 20 = 80.5.
            float camX = (float) (-f.eyeX - s.originX), camY = (float) (-f.eyeZ - s.originZ);
            // The map is dropped if RegionView.bind fails or if both its peak precipitation and
            // peak fog are at or below 0.02. That can leave nothing to draw, hence the second
            // check below.
            region = region && RegionView.bind(camX, camY)
                    && (RegionView.maxPrecip > 0.02f || RegionView.maxFog > 0.02f);
            if (!sheets && !region && !lights) return;

            // The depth target is required, and the far-depth target is optional.
            int tDepth = VP.target(0), tFar = VP.target(1);
            if (tDepth == 0) return;
            // The far range is used only with a far target and 0 < farNear < farFar. Otherwise
            // unit 16 just repeats the depth texture, and uFarRange is sent as zero, which makes
            // the shader skip the far lookup.
            boolean haveRange = tFar != 0 && f.farFar > f.farNear && f.farNear > 0;
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, tDepth);
            GL33.glBindSampler(UNIT, 0);
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT + 1);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, haveRange ? tFar : tDepth);
            GL33.glBindSampler(UNIT + 1, 0);

            int out = VP.outputDrawFbo(f);
            int[] vp = VP.viewport(f);
            // Falls back to the viewport saved at entry when VP.viewport gives nothing usable.
            if (vp == null || vp.length < 4) vp = prevViewport;
            // half() can bind halfFbo and switch the active unit; both are set again below before
            // drawing.
            boolean half = Settings.weatherHalfRes && halfOk && half(vp[2], vp[3]);

            GL33.glBindVertexArray(vao);
            GL33.glDisable(GL33.GL_SCISSOR_TEST);
            GL33.glDisable(GL33.GL_CULL_FACE);
            GL33.glDisable(GL33.GL_DEPTH_TEST);
            GL33.glDepthMask(false);
            // With these factors the colour becomes src + dst * (1 - srcAlpha), a premultiplied
            // over. Alpha uses ZERO, ONE, so the output's alpha stays as it was.
            GL33.glBlendEquationSeparate(GL33.GL_FUNC_ADD, GL33.GL_FUNC_ADD);
            GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
            if (half) {
                // every texel is written (clear air as zero), so the target needs no clearing
                GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, halfFbo);
                GL33.glViewport(0, 0, halfW, halfH);
                // Blending is off in the half target, so each texel holds the veil's premultiplied
                // value exactly; the blit pass blends it later.
                GL33.glDisable(GL33.GL_BLEND);
            } else {
                GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, out);
                GL33.glViewport(vp[0], vp[1], vp[2], vp[3]);
                GL33.glEnable(GL33.GL_BLEND);
            }

            GL33.glUseProgram(veilProg);
            f.invViewProjection.get(m16);
            GL33.glUniformMatrix4fv(GlLoc.loc(veilProg, "uInvVP"), false, m16);
            GL33.glUniform1i(GlLoc.loc(veilProg, "uDepth"), UNIT);
            GL33.glUniform1i(GlLoc.loc(veilProg, "uFarDepth"), UNIT + 1);
            GL33.glUniform1i(GlLoc.loc(veilProg, "uRegion"), UNIT + 2);
            GL33.glUniform2f(GlLoc.loc(veilProg, "uFarRange"), haveRange ? f.farNear : 0, haveRange ? f.farFar : 0);
            // The negated third row of the view matrix, the world direction the camera looks
            // along. The shader divides by the ray's dot product with it to turn far depth into
            // distance along the ray.
            GL33.glUniform3f(GlLoc.loc(veilProg, "uForward"), -f.view.m02(), -f.view.m12(), -f.view.m22());
            GL33.glUniform3f(GlLoc.loc(veilProg, "uEye"), f.eyeX, f.eyeY, f.eyeZ);
            GL33.glUniform2f(GlLoc.loc(veilProg, "uOrigin"), (float) s.originX, (float) s.originZ);
            // the wind in world squares per second
            GL33.glUniform2f(GlLoc.loc(veilProg, "uWind"), -Storm.windX, -Storm.windZ);
            // Corner, inverse span and an on flag: (world - corner) * (1 / SPAN) turns world
            // squares into 0..1 map coordinates, and w = 0 keeps the shader out of the map.
            GL33.glUniform4f(GlLoc.loc(veilProg, "uRegionWin"), RegionView.cornerX, RegionView.cornerY,
                    1f / RegionView.SPAN, region ? 1f : 0f);
            // The time is taken from nanoTime modulo 600 s before converting to seconds. That
            // keeps the value under 600, where a float still resolves small steps for the shader's
            // drift.
            GL33.glUniform3f(GlLoc.loc(veilProg, "uFar"), sheets ? Storm.rainSheets : 0f,
                    RegionView.snow ? 1f : 0f, (System.nanoTime() % 600_000_000_000L) * 1e-9f);
            // the fog's own colour as the eye sees it, lifted to the conditions' brightness
            float e = OverlayLight.exposure();
            // Each fog channel is scaled by exposure and passed through tone before being lifted
            // toward target; the result lands in tint.
            OverlayLight.lift(OverlayLight.tone(s.fogR * e), OverlayLight.tone(s.fogG * e),
                    OverlayLight.tone(s.fogB * e), target, tint);
            GL33.glUniform3f(GlLoc.loc(veilProg, "uColor"), tint[0], tint[1], tint[2]);
            // Sets the lamp, beam and glow uniforms the shader reads for its second half.
            WeatherLights.upload(veilProg, s, f.eyeX, f.eyeY, f.eyeZ);
            GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);

            // The second pass draws the half-resolution veil into the output with the blending set
            // above, sampled through the linear filter set in half().
            if (half) {
                GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, out);
                GL33.glViewport(vp[0], vp[1], vp[2], vp[3]);
                GL33.glEnable(GL33.GL_BLEND);
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT + 3);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, halfTex);
                GL33.glBindSampler(UNIT + 3, 0);
                GL33.glUseProgram(blitProg);
                GL33.glUniform1i(GlLoc.loc(blitProg, "uVeil"), UNIT + 3);
                GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);
            }
            // Any error raised since the drain above aborts the frame. The finally block still
            // runs, and atOverlay then switches the veil off.
            int err = GL33.glGetError();
            if (err != GL33.GL_NO_ERROR) {
                throw new IllegalStateException("GL error 0x" + Integer.toHexString(err));
            }
            // Reached only when the draw finished without a GL error.
            drawn = true;
        } finally {
            // A finally block also runs on the early returns inside the try, so state is restored
            // whichever way drawGL exits. Units are restored in reverse, each texture together
            // with its sampler.
            for (int i = prevUnits.length - 1; i >= 0; i--) {
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT + i);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, prevUnits[i]);
                GL33.glBindSampler(UNIT + i, prevUnitSamp[i]);
            }
            // The active unit goes back only after the loop, because the loop itself switches
            // units.
            GL33.glActiveTexture(prevUnit);
            GL33.glUseProgram(prevProg);
            GL33.glBindVertexArray(prevVao);
            GL33.glBlendEquationSeparate(prevEqRgb, prevEqA);
            GL33.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcA, prevDstA);
            if (prevBlend) GL33.glEnable(GL33.GL_BLEND); else GL33.glDisable(GL33.GL_BLEND);
            GL33.glDepthMask(prevMask);
            if (prevDepth) GL33.glEnable(GL33.GL_DEPTH_TEST); else GL33.glDisable(GL33.GL_DEPTH_TEST);
            if (prevCull) GL33.glEnable(GL33.GL_CULL_FACE); else GL33.glDisable(GL33.GL_CULL_FACE);
            if (prevScissor) GL33.glEnable(GL33.GL_SCISSOR_TEST); else GL33.glDisable(GL33.GL_SCISSOR_TEST);
            // Read and draw framebuffers are restored separately, since they were saved separately
            // and may differ.
            GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, prevReadFbo);
            GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, prevWriteFbo);
            GL33.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
        }
    }

    /** The half-resolution veil, blended over the output with a linear filter. */
    private static int halfTex, halfFbo, halfW, halfH;
    private static boolean halfOk = true;

    // Sizes the half-resolution target to the viewport; false (and half resolution switched off) on failure.
    private static boolean half(int w, int h) {
        // Rounds up, so a 1921 x 1081 viewport gives 961 x 541. Math.max(1, ...) keeps a
        // zero-sized viewport from producing zero-sized storage.
        int hw = Math.max(1, (w + 1) / 2), hh = Math.max(1, (h + 1) / 2);
        // The same texture and framebuffer names are kept; only the storage is reallocated when
        // the size changes.
        if (halfTex != 0 && hw == halfW && hh == halfH) return true;
        if (halfTex == 0) halfTex = GL33.glGenTextures();
        if (halfFbo == 0) halfFbo = GL33.glGenFramebuffers();
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT + 3);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, halfTex);
        // The null buffer allocates RGBA16F storage without data; the cast picks the ByteBuffer
        // overload of glTexImage2D.
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA16F, hw, hh, 0, GL33.GL_RGBA, GL33.GL_FLOAT, (ByteBuffer) null);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, halfFbo);
        GL33.glFramebufferTexture2D(GL33.GL_DRAW_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_TEXTURE_2D, halfTex, 0);
        // An incomplete framebuffer clears halfOk for good, so later frames no longer try half
        // resolution. This frame falls back to full resolution through the false return.
        if (GL33.glCheckFramebufferStatus(GL33.GL_DRAW_FRAMEBUFFER) != GL33.GL_FRAMEBUFFER_COMPLETE) {
            halfOk = false;
            Log.warn("weather to the horizon: half-resolution target incomplete; drawn at full resolution");
            return false;
        }
        halfW = hw;
        halfH = hh;
        return true;
    }

    private static void init() {
        // veilProg is nonzero once init has run, which makes later calls return at once.
        if (veilProg != 0) return;
        veilProg = AmbientDraw.program(AmbientDraw.SCREEN_VS, VEIL_FS);
        blitProg = AmbientDraw.program(AmbientDraw.SCREEN_VS, BLIT_FS);
        vao = GL33.glGenVertexArrays();
        Log.info("weather to the horizon ready");
    }

    /** The open-sky grid, as last uploaded. */
    private static int exposureTex;
    /**
     * A copy of the last grid sent to the GPU, used only to detect changes.
     */
    private static final float[] exposureSent = new float[64 * 64];
    private static FloatBuffer exposureUpload;

    /**
     * Leaves the scene's open-sky grid bound on the active unit: 64 x 64 squares laid out from the scene's
     * exposureAX/AY, red 1 under open sky, read texel by texel. Uploaded again only when it changed.
     */
    public static void uploadExposure(SceneData s) {
        // On the first call the texture is created and the upload buffer is allocated. The texture
        // is bound in both branches, so it is left on whatever unit the caller made active.
        boolean fresh = exposureTex == 0;
        if (fresh) {
            exposureTex = GL33.glGenTextures();
            exposureUpload = BufferUtils.createFloatBuffer(64 * 64);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, exposureTex);
            // R8 storage with no data: the float values sent later are stored as normalized bytes,
            // so values are clamped to 0..1.
            GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_R8, 64, 64, 0, GL33.GL_RED, GL33.GL_FLOAT, (FloatBuffer) null);
            // Nearest filtering, with edges clamped, so coordinates past the grid read its border
            // squares.
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        } else {
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, exposureTex);
        }
        // s.exposure must hold at least 64 * 64 floats. arraycopy copies exactly that many, and
        // Arrays.equals needs equal lengths to report no change.
        if (fresh || !Arrays.equals(s.exposure, exposureSent)) {
            System.arraycopy(s.exposure, 0, exposureSent, 0, exposureSent.length);
            exposureUpload.clear();
            // flip sets position 0 and limit 4096 so glTexSubImage2D reads the whole grid.
            exposureUpload.put(exposureSent).flip();
            GL33.glTexSubImage2D(GL33.GL_TEXTURE_2D, 0, 0, 0, 64, 64, GL33.GL_RED, GL33.GL_FLOAT, exposureUpload);
        }
    }

    /**
     * Copies the half-resolution veil texel by texel; the blending set in drawGL composes it over
     * the output.
     */
    static final String BLIT_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv;",
            "uniform sampler2D uVeil;",
            "out vec4 fragColor;",
            "void main() { fragColor = texture(uVeil, vUv); }");

    // Along each view ray to the scene (or the far terrain, or 4.8 km): rain sheets drifting with the wind out to
    // 900 m, then the regional map's precipitation as shafts under the cloud base and its fog as low banks; then the
    // light of lamps and beams scattered toward the eye by fog, rain and snow, and light pillars over lamps.
    // Output is premultiplied: the veil's colour and cover, the glow added on top.
    static final String VEIL_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv;",
            "uniform sampler2D uDepth, uFarDepth, uRegion;",
            "uniform mat4 uInvVP;",
            "uniform vec3 uEye, uForward, uColor;",
            "uniform vec2 uFarRange, uOrigin, uWind;",
            "uniform vec4 uRegionWin;                                     // map corner (world squares), 1 / span, on",
            "uniform vec3 uFar;                                           // rain sheets 0..1, snow in the regions, time (s)",
            "uniform int uLampCount, uBeamCount;",
            "uniform vec4 uLampPos[16], uLampCol[16];                     // position, reach; colour, kind (0 off)",
            "uniform vec4 uBeamPos[4], uBeamDir[4];                       // position, range; direction, cone cosine",
            "uniform vec3 uBeamCol[4];",
            "uniform vec4 uGlowAir;                                       // scattering of fog, rain, snow (1/m)",
            "uniform vec2 uGlow;                                          // on, exposure gain",
            "uniform float uPillars;",
            "out vec4 fragColor;",
            "float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }",
            "float vnoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(hash(i), hash(i + vec2(1, 0)), f.x), mix(hash(i + vec2(0, 1)), hash(i + vec2(1, 1)), f.x), f.y); }",
            "void main() {",
            "  vec4 q = uInvVP * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);",
            "  vec3 dir = normalize(q.xyz / q.w - uEye);",
            "  // how far the ray runs: to the scene, else to the far terrain, else to the horizon",
            "  float d = texture(uDepth, vUv).r, dist = 1.0e9;",
            "  if (d < 0.99999) {",
            "    vec4 p = uInvVP * vec4(vUv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);",
            "    dist = length(p.xyz / p.w - uEye);",
            "  } else if (uFarRange.x > 0.0) {",
            "    float f = texture(uFarDepth, vUv).r;",
            "    if (f < 1.0) { float z = f * 2.0 - 1.0;",
            "      dist = 2.0 * uFarRange.x * uFarRange.y / (uFarRange.y + uFarRange.x - z * (uFarRange.y - uFarRange.x)) / max(dot(dir, uForward), 1.0e-3); }",
            "  }",
            "  vec3 col = vec3(0.0);",
            "  float T = 1.0;",
            "  float tMax = min(dist, 4800.0);",
            "  if ((uFar.x > 0.0 || uRegionWin.w > 0.5) && tMax > 30.0) {",
            "    vec2 along = length(uWind) > 0.01 ? normalize(uWind) : vec2(1.0, 0.0);",
            "    vec3 cRain = uColor * vec3(0.78, 0.8, 0.84), cFar = uFar.y > 0.5 ? min(uColor * 1.08, vec3(1.0)) : cRain;",
            "    float k = log(tMax / 30.0) / 20.0, t0 = 30.0;",
            "    for (int i = 0; i < 20; i++) {",
            "      float t1 = 30.0 * exp(k * float(i + 1)), t = 0.5 * (t0 + t1), dt = t1 - t0;",
            "      t0 = t1;",
            "      vec3 p = uEye + dir * t;",
            "      float h = 1.6 + t * dir.y;                             // height over the ground where you stand",
            "      vec2 w = -(p.xz + uOrigin);",
            "      float sheet = 0.0, shaft = 0.0, bank = 0.0;",
            "      if (uFar.x > 0.0 && h < 400.0) {",
            "        // bands across the wind, drifting with it",
            "        vec2 ws = w - uWind * uFar.z;",
            "        float n = vnoise(vec2(dot(ws, along) / 70.0, dot(ws, vec2(-along.y, along.x)) / 240.0));",
            "        sheet = uFar.x * 0.006 * smoothstep(0.35, 0.75, n) * smoothstep(40.0, 120.0, t) * (1.0 - smoothstep(600.0, 900.0, t));",
            "      }",
            "      if (uRegionWin.w > 0.5) {",
            "        vec2 g = textureLod(uRegion, (w - uRegionWin.xy) * uRegionWin.z, 0.0).rg;",
            "        float away = smoothstep(150.0, 400.0, t);            // near you, Viewpoint's own weather",
            "        float streak = 0.6 + 0.8 * vnoise(w / 90.0 + vec2(0.0, uFar.z * 0.02));",
            "        shaft = g.r * g.r * 0.0015 * streak * (1.0 - smoothstep(700.0, 1100.0, h)) * away;",
            "        bank = g.g * 0.006 * exp(-max(h, 0.0) / 60.0) * away;",
            "      }",
            "      float sigma = sheet + shaft + bank;",
            "      if (sigma * dt < 1.0e-5) continue;",
            "      vec3 c = (cRain * sheet + cFar * shaft + uColor * bank) / sigma;",
            "      float a = 1.0 - exp(-sigma * dt);",
            "      col += T * a * c;",
            "      T *= 1.0 - a;",
            "    }",
            "  }",
            "  vec3 glow = vec3(0.0), pillar = vec3(0.0);",
            "  float air = uGlowAir.x + uGlowAir.y + uGlowAir.z;",
            "  if (uGlow.x > 0.5 && (air > 1.0e-5 || uPillars > 0.0)) {",
            "    float L = min(dist, 300.0);",
            "    for (int i = 0; i < 16; i++) {",
            "      if (i >= uLampCount) break;",
            "      vec4 c = uLampCol[i];",
            "      if (c.w < 0.5) continue;",
            "      vec3 v = uLampPos[i].xyz - uEye;",
            "      vec3 tint = c.w > 2.5 ? vec3(0.88, 0.94, 1.0) : c.w > 1.5 ? vec3(1.0, 0.94, 0.84) : vec3(1.0);",
            "      if (uPillars > 0.0) {",
            "        // a thin column of light standing over the lamp",
            "        float lx = length(v.xz), rx = length(dir.xz);",
            "        if (lx > 1.0 && rx > 1.0e-3 && dot(v.xz, dir.xz) > 0.0) {",
            "          float side = (v.x * dir.z - v.z * dir.x) / (lx * rx);",
            "          float up = atan(dir.y, rx) - atan(v.y, lx);",
            "          if (up > 0.0) pillar += c.rgb * tint * uPillars * exp(-pow(side / 0.004, 2.0)) * exp(-up / 0.09) / (1.0 + lx * 0.02);",
            "        }",
            "      }",
            "      // the ray's chord through the lamp's reach, integrated in closed form",
            "      float tc = dot(v, dir);",
            "      float h2 = max(dot(v, v) - tc * tc, 0.0), r = max(uLampPos[i].w, 0.5);",
            "      float chord = sqrt(max(r * r - h2, 0.0));",
            "      float a = max(tc - chord, 0.0), b = min(tc + chord, L);",
            "      if (b <= a) continue;",
            "      float hs = sqrt(h2 + 0.25);                            // softened at the bulb",
            "      float lit = (atan((b - tc) / hs) - atan((a - tc) / hs)) / hs;",
            "      glow += c.rgb * tint * lit * exp(-air * max(tc, 0.0));",
            "    }",
            "    if (uBeamCount > 0 && air > 1.0e-5) {",
            "      float dt = min(dist, 60.0) / 16.0;",
            "      for (int s = 0; s < 16; s++) {",
            "        vec3 p = uEye + dir * (float(s) + 0.5) * dt;",
            "        for (int j = 0; j < 4; j++) {",
            "          if (j >= uBeamCount) break;",
            "          vec3 v = p - uBeamPos[j].xyz;",
            "          float dd = length(v);",
            "          if (dd < 1.0e-3 || dd > uBeamPos[j].w) continue;",
            "          vec3 l = v / dd;",
            "          float cone = smoothstep(uBeamDir[j].w, mix(uBeamDir[j].w, 1.0, 0.3), dot(l, uBeamDir[j].xyz));",
            "          float hg = 0.64 / pow(1.36 - 1.2 * dot(l, -dir), 1.5);      // Henyey-Greenstein, g 0.6",
            "          glow += uBeamCol[j] * cone * hg * (1.0 - smoothstep(0.7, 1.0, dd / uBeamPos[j].w)) / (dd * dd + 0.5) * dt;",
            "        }",
            "      }",
            "    }",
            "    glow = 1.0 - exp(-(glow * air * 0.0795775 + pillar * 0.1) * uGlow.y);",
            "  }",
            "  vec4 o = vec4(col + glow, 1.0 - T);",
            "  if (any(isnan(o)) || any(isinf(o))) o = vec4(0.0);",
            "  fragColor = o;",
            "}");
}
