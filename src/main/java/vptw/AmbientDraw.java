/*
 * Overlays weather effects on a frame the world renderer has already drawn. draw() checks the
 * settings and the weather state. It copies the pending particles, bolt segments and window
 * positions into static arrays, and calls drawGL only when at least one effect has something to
 * show. drawGL saves the GL state it will change and copies the bound framebuffer's depth into a
 * private texture. It then runs its passes in a fixed order (snow cover, wet ground, fog banks,
 * bows, window glass, particles, bolts) and restores the saved state in a finally block. Any
 * exception, including a GL error found after the last pass, latches failed and stops all further
 * drawing.
 */
package vptw;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

import viewpoint.render.FarRelief;
import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;

/**
 * Draws the weather details over the rendered world: snow cover, wet ground, ground fog banks, rainbows, rain and
 * frost on windows, the particles collected by {@link Ambient} and lightning bolts. Every pass works from copies of
 * the frame's depth and colour and puts the GL state it touched back afterwards.
 */
public final class AmbientDraw {
    private AmbientDraw() {}

    private static final int UNIT = 15; // texture unit holding the depth copy

    /**
     * failed is set by draw's catch and nothing here clears it, so one failure ends drawing for
     * the session. reflected makes init attempt the bindTarget lookup at most once.
     */
    private static boolean failed, reflected;
    /**
     * A reflective handle to WorldRenderer.bindTarget. drawGL invokes it with a null receiver, as
     * a static call, before it reads the framebuffer binding and viewport.
     */
    private static Method bindTarget;
    /**
     * GL object ids created once by init; zero means not yet created. partProg also serves as
     * init's "already done" test. vao carries no enabled attributes for the full-screen passes,
     * which build their triangle from gl_VertexID.
     */
    private static int partProg, fogProg, bowProg, boltProg, glassProg, coverProg, waterProg, vao, vbo, boltVbo, glassVbo;
    /**
     * Per-frame flags for other code to read. coverDrawn and waterDrawn are cleared at the start
     * of every draw and set only after their pass issues its draw call. bedDrawn and wadeDrawn are
     * only cleared here. They are volatile so that a reader on another thread sees the latest
     * frame's values.
     */
    public static volatile boolean coverDrawn, waterDrawn, bedDrawn, wadeDrawn;
    /**
     * The number of window quads drawn by the last glass pass; 0 when that pass was skipped.
     */
    public static volatile int glassDrawn;

    /**
     * Binds GroundGrid's map on GroundGrid.UNIT and sets the map's window. The shaders scale a
     * world offset from the window corner by the third component to get texture coordinates. The
     * fourth component is 1 only when bind() reported success, and the cover and water shaders
     * test it (> 0.5) before using the map instead of the camera-wide values.
     */
    private static void groundUniforms(int prog) {
        boolean bound = GroundGrid.bind();
        GL33.glUniform1i(GlLoc.loc(prog, "uTWGround"), GroundGrid.UNIT);
        GL33.glUniform4f(GlLoc.loc(prog, "uTWGroundWin"), GroundGrid.winX, GroundGrid.winY, 0.00015625f,
                bound ? 1f : 0f);
    }

    /**
     * Per-frame entry point; sceneObj arrives untyped and anything that is not a SceneData is
     * ignored. The cheap checks come first, then the weather is gathered into the static arrays,
     * and drawGL runs only when some effect is active and VP.frame() supplies a frame. All
     * failures end up in the catch below.
     */
    public static void draw(Object sceneObj, float camX, float camY, float camZ) {
        if (failed || !Settings.enabled || !(sceneObj instanceof SceneData) || !VP.overlayOk) return;
        try {
            // Returns before any GL state or shared array is touched when VP.irisDrawn() is true.
            if (VP.irisDrawn()) return;
            SceneData scene = (SceneData) sceneObj;
            // Ambient.take fills world with n particle records and Ambient.takeBolt fills bolt
            // with b segments. drawGL reads both arrays rather than receiving them, so these calls
            // must come before it.
            int n = Ambient.take(world);
            int b = Ambient.takeBolt(bolt);
            float bank = Ambient.fogBank, bow = Ambient.rainbow, boltLum = Ambient.boltBright;
            boolean near = GroundGrid.on();
            // snow cover: the weather's, or the ground map's around you where that is larger
            float cover = Settings.snowCover && VP.targetsOk
                    ? Math.max(Storm.snowCover, near ? GroundGrid.nearCover : 0) : 0;
            int newGlass = Windows.take(windows);
            // Windows can be found while neither rain nor frost is present; the glass shader would
            // then draw nothing, so the pass is skipped.
            if (Windows.rain <= 0 && Windows.frost <= 0) newGlass = 0;
            // The flags are cleared before any early return below, so a frame that draws nothing
            // reports nothing.
            coverDrawn = false;
            waterDrawn = false;
            bedDrawn = false;
            wadeDrawn = false;

            // Any one of these is enough: wetness above 0.02, any puddle cover, or rain above
            // 0.05.
            boolean wetGround = Storm.wetness > 0.02f || Storm.puddleCover > 0 || Storm.rain > 0.05f;
            boolean wetNear = near && (GroundGrid.nearWet > 0.02f || GroundGrid.nearPuddles > 0);
            // without the ground map, wet ground is only drawn where no snow lies
            float puddleAny = Settings.water && Settings.wetSurfaces && VP.targetsOk
                    && (near ? (wetGround || wetNear) : (cover <= 0 && wetGround)) ? 1 : 0;

            // Moonbow and fogbow strengths are read straight from Sky, and bolts count only above
            // a brightness of 0.01, the same threshold the bolt pass uses.
            boolean active = n > 0 || bank > 0 || bow > 0 || Sky.moonbow > 0 || Sky.fogbow > 0
                    || (b > 0 && boltLum > 0.01f) || newGlass > 0 || cover > 0 || puddleAny > 0;
            // Set before the early returns, so it reports the taken count even in a frame where
            // VP.frame() is null and nothing is drawn.
            Ambient.drawnCount = n;
            if (!active) return;
            Object fo = VP.frame();
            if (fo == null) return;
            drawGL(scene, (FrameContext) fo, camX, camY, camZ, n, b, bank, bow, boltLum, newGlass, cover, puddleAny);
        } catch (Throwable t) {
            failed = true;
            Log.error("world details drawing (switched off for this session)", t);
        }
    }

    /**
     * Up to 24 windows of 4 floats each: block x, block z, storey index, and an along-x flag read
     * as true above 0.5. glassUpload is created with 1152 floats, which is 24 windows × 6 vertices
     * × 8 floats, matching this capacity.
     */
    private static final float[] windows = new float[24 * 4];
    private static FloatBuffer glassUpload;

    /**
     * A direct buffer for instance data, created by init with Ambient.MAX * Ambient.REC floats; it
     * is refilled from inst for each frame that has particles.
     */
    private static FloatBuffer upload;

    /**
     * Particle records in world coordinates as Ambient.take writes them. toRender reads them 16
     * floats apart: x, z, height, size, then velocity x, z, height, then 9 floats it copies
     * unchanged.
     */
    private static float[] world = new float[Ambient.MAX * Ambient.REC];

    /**
     * The same records in render space, in the order PART_VS expects: position and size, velocity
     * and stretch, colour, then mode, rotation, seed and life.
     */
    private static float[] inst = new float[Ambient.MAX * Ambient.REC];

    /**
     * Render x is the world x mirrored and shifted by the origin. Example: originX −100.5 and
     * world x 100 give −100 + 100.5 = 0.5.
     */
    private static float rx(SceneData s, float worldX) { return (float) (-worldX - s.originX); }

    /**
     * Eight floats per bolt segment: start x, z, height, end x, z, height, then the width factor.
     * The upload loop reads the first seven.
     */
    private static final float[] bolt = new float[Ambient.SEGMENTS * 8];

    /**
     * The relief's height offset for a world x and z. It is 0 when the scene has no relief or the
     * relief returns NaN or an infinity, so a bad sample never moves geometry to a non-finite
     * height.
     */
    static float lift(SceneData s, double x, double z) {
        FarRelief.Lift r = s.relief;
        if (r == null) return 0;
        float sy = r.scene(x, z);
        return Float.isFinite(sy) ? sy : 0;
    }

    // the highest relief lift on a 9 x 9 grid of samples within reach of the camera, capped
    static float liftSlack(SceneData s, float reach) {
        // The camera's world position is (−originX, −originZ), because render space is −world −
        // origin. With reach 24 the 81 samples are 6 m apart and cover ±24 m in x and z. Because m
        // starts at 0, negative lifts never reduce the result.
        if (s.relief == null) return 0;
        double x = -s.originX, z = -s.originZ;
        float m = 0;
        for (int i = -4; i <= 4; i++)
            for (int j = -4; j <= 4; j++)
                m = Math.max(m, lift(s, x + i * reach * 0.25, z + j * reach * 0.25));
        return Math.min(m, 9.797958f);
    }

    /**
     * Render z, mirrored and shifted the same way as rx.
     */
    private static float rz(SceneData s, float worldZ) { return (float) (-worldZ - s.originZ); }

    // world particle records to render space: x and z mirrored and shifted by the origin, y lifted by the relief
    private static void toRender(SceneData s, int n) {
        // The origin is read once as doubles so that large world coordinates are subtracted before
        // the narrowing to float, which keeps precision near the camera.
        double ox = s.originX, oy = s.originY, oz = s.originZ;
        for (int i = 0; i < n; i++) {
            int b = i * 16;
            inst[b] = (float) (-world[b] - ox);
            // Render height is the record's height minus originY, plus the relief lift sampled at
            // the record's world x and z (its first two floats).
            inst[b + 1] = (float) (world[b + 2] - oy) + lift(s, world[b], world[b + 1]);
            inst[b + 2] = (float) (-world[b + 1] - oz);
            inst[b + 3] = world[b + 3];
            // The velocity gets the same mirroring and swizzle as the position, so the streaks in
            // PART_VS point along the motion in render space.
            inst[b + 4] = -world[b + 4];
            inst[b + 5] = world[b + 6];
            inst[b + 6] = -world[b + 5];
            // Floats 7 to 15 (stretch, colour, mode, rotation, seed, life) need no conversion.
            System.arraycopy(world, b + 7, inst, b + 7, 9);
        }
    }

    private static void drawGL(SceneData s, FrameContext f, float camX, float camY, float camZ,
                                int n, int bn, float bank, float bow, float boltLum, int newGlass,
                                float cover, float puddleCover) throws Exception {
        // Every piece of state the passes or the copy helpers can change is recorded here, and the
        // finally block puts it back in the reverse sense. A new pass that touches other state
        // must add it to both places.
        int prevProg = GL33.glGetInteger(GL33.GL_CURRENT_PROGRAM);
        int prevVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
        int prevUnit = GL33.glGetInteger(GL33.GL_ACTIVE_TEXTURE);
        int prevArr = GL33.glGetInteger(GL33.GL_ARRAY_BUFFER_BINDING);
        int prevReadFbo = GL33.glGetInteger(GL33.GL_READ_FRAMEBUFFER_BINDING);
        int prevWriteFbo = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] prevViewport = new int[4];
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, prevViewport);
        boolean prevBlend = GL33.glIsEnabled(GL33.GL_BLEND);
        boolean prevDepth = GL33.glIsEnabled(GL33.GL_DEPTH_TEST);
        boolean prevCull = GL33.glIsEnabled(GL33.GL_CULL_FACE);
        boolean prevScissor = GL33.glIsEnabled(GL33.GL_SCISSOR_TEST);
        boolean prevMask = GL33.glGetBoolean(GL33.GL_DEPTH_WRITEMASK);
        int prevFunc = GL33.glGetInteger(GL33.GL_DEPTH_FUNC);
        int prevSrcRgb = GL33.glGetInteger(GL33.GL_BLEND_SRC_RGB);
        int prevDstRgb = GL33.glGetInteger(GL33.GL_BLEND_DST_RGB);
        int prevSrcA = GL33.glGetInteger(GL33.GL_BLEND_SRC_ALPHA);
        int prevDstA = GL33.glGetInteger(GL33.GL_BLEND_DST_ALPHA);
        int prevEqRgb = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_RGB);
        int prevEqA = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_ALPHA);
        // Texture and sampler bindings belong to each unit, so the active unit is switched to read
        // them. The original active unit was saved above so the finally block can return to it
        // last.
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
        int prevTex = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D);
        int prevSamp = GL33.glGetInteger(GL33.GL_SAMPLER_BINDING);
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + 16);
        int prevTex16 = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D);
        int prevSamp16 = GL33.glGetInteger(GL33.GL_SAMPLER_BINDING);
        // units 17-22 carry the passes' other inputs; their bindings are put back afterwards
        int[] prevUnits = new int[6];
        int[] prevUnitSamp = new int[prevUnits.length];
        for (int i = 0; i < prevUnits.length; i++) {
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + 17 + i);
            prevUnits[i] = GL33.glGetInteger(GL33.GL_TEXTURE_BINDING_2D);
            prevUnitSamp[i] = GL33.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }
        // The unpack alignment is restored in finally to whatever it was on entry, whatever the
        // passes leave it at.
        int prevUnpack = GL33.glGetInteger(GL33.GL_UNPACK_ALIGNMENT);
        try {
            // Drains at most 16 pending errors, so that the glGetError check after the passes
            // reports only errors from this method. The bound keeps a context that keeps reporting
            // errors from spinning here.
            for (int i = 0; i < 16 && GL33.glGetError() != GL33.GL_NO_ERROR; i++) {
            } // clear inherited errors, so the check below is ours
            init();

            // This must precede the framebuffer and viewport queries below, which read the target
            // it makes current.
            bindTarget.invoke(null);
            // a scissor rectangle left on would clip the full-screen passes
            GL33.glDisable(GL33.GL_SCISSOR_TEST);
            // fbo and vp describe the frame being decorated. Both copies blit from (0, 0) over
            // vp's width and height, and every pass draws back into fbo.
            int fbo = GL33.glGetInteger(GL33.GL_FRAMEBUFFER_BINDING);
            int[] vp = new int[4];
            GL33.glGetIntegerv(GL33.GL_VIEWPORT, vp);
            // Short-circuiting on depthOk stops retries after a failed copy. When depth is false,
            // every pass that reads the copy skips, but particles still draw, depth-tested against
            // fbo itself.
            boolean depth = depthOk && copyDepth(fbo, vp[2], vp[3]);

            // the depth copy stays bound on UNIT for all passes
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
            // Binding 0 when there is no copy keeps the unit from pointing at a previous frame's
            // depth.
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, depth ? depthTex : 0);
            // Sampler 0 lets the texture's own parameters apply, for example the nearest filtering
            // and disabled compare mode that copyDepth sets on the depth copy.
            GL33.glBindSampler(UNIT, 0);
            GL33.glBindVertexArray(vao);
            GL33.glDisable(GL33.GL_CULL_FACE);
            GL33.glEnable(GL33.GL_BLEND);
            GL33.glBlendEquationSeparate(GL33.GL_FUNC_ADD, GL33.GL_FUNC_ADD);
            // None of the passes writes depth, so the frame's depth buffer stays as the renderer
            // left it.
            GL33.glDepthMask(false);

            // The ground height in render space, shared by the cover, water and fog passes.
            float groundRel = Ambient.groundH - (float) s.originY;
            // m16 holds the inverse view-projection for the cover, water, fog and bow passes. The
            // glass, particle and bolt passes overwrite it with other matrices, so they must stay
            // after these screen passes.
            f.invViewProjection.get(m16);

            // Snow cover first, so the particles draw over it.
            if (cover > 0 && depth && colorOk && copyColor(fbo, vp[2], vp[3])) {
                // Targets 2 and 3 are the normal and albedo targets the shader samples; when
                // either id is 0 the pass is skipped, because the shader's material and surface
                // tests depend on them.
                int tNormal = VP.target(2), tAlbedo = VP.target(3);
                if (tNormal != 0 && tAlbedo != 0) {
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 16);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, colorTex);
                    GL33.glBindSampler(16, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 17);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, tNormal);
                    GL33.glBindSampler(17, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 18);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, tAlbedo);
                    GL33.glBindSampler(18, 0);
                    // without a motion target the albedo stands in, and uHasMotion tells the shader to ignore it
                    int tMotion = VP.target(4);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 20);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, tMotion != 0 ? tMotion : tAlbedo);
                    GL33.glBindSampler(20, 0);
                    // the exposure grid goes to unit 19
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 19);
                    GL33.glBindSampler(19, 0);

                    WeatherVeil.uploadExposure(s);
                    // Returns whether footprint data exists around the camera's world x and z;
                    // when it does not, unit 21 gets 0 and uTrackOn tells the shader to skip the
                    // prints.
                    boolean onTracks = FootprintDraw.update((float) -s.originX, (float) -s.originZ);
                    // The draw framebuffer and viewport are set again after the helper calls
                    // above, so the full-screen triangle lands in the frame's own target.
                    GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, fbo);
                    GL33.glViewport(vp[0], vp[1], vp[2], vp[3]);
                    GL33.glBindVertexArray(vao);
                    GL33.glEnable(GL33.GL_BLEND);
                    GL33.glBlendEquationSeparate(GL33.GL_FUNC_ADD, GL33.GL_FUNC_ADD);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 21);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, onTracks ? FootprintDraw.texture() : 0);
                    GL33.glBindSampler(21, 0);
                    // the drift map on unit 22; nothing bound there when there is none
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 22);
                    int drift = SnowDrifts.texture();
                    if (drift == 0) GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0);
                    GL33.glBindSampler(22, 0);
                    // The active unit goes back to UNIT, where the copy helpers also leave it,
                    // before the uniform setup.
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
                    // No depth test: the shader rebuilds each pixel's position from the depth copy
                    // and discards sky and unwanted surfaces itself.
                    GL33.glDisable(GL33.GL_DEPTH_TEST);
                    GL33.glUseProgram(coverProg);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uDriftMap"), 22);
                    GL33.glUniform3f(GlLoc.loc(coverProg, "uDriftWin"),
                            SnowDrifts.winX, SnowDrifts.winY, drift != 0 ? 1f : 0f);
                    float snowDepth = Storm.snowDepth;
                    // x is the snow depth, y the melting amount, and w tells the shader to leave
                    // car paint to VehicleGlass. z is the drift reach: 0.35 + 0.6 × min(1, depth ×
                    // 1.6). Example: depth 0.25 gives 0.35 + 0.6 × 0.4 = 0.59; any depth from
                    // 0.625 up gives 0.95.
                    GL33.glUniform4f(GlLoc.loc(coverProg, "uSnow"),
                            snowDepth, Storm.snowMelting,
                            0.35f + 0.6f * Math.min(1f, snowDepth * 1.6f),
                            VehicleGlass.carSnowOn() ? 1f : 0f);
                    // the wind's direction, scaled by how strongly it blows
                    float wlen = (float) Math.hypot(Storm.windX, Storm.windZ);
                    // Dividing by the length turns the wind into a direction whose length is
                    // Storm.smooth(0.5, 6, wlen). Example: wind (3, 4) has wlen 5, and the vector
                    // keeps its direction with length Storm.smooth(0.5, 6, 5). The max keeps a
                    // calm wind from dividing by zero.
                    float wgain = Storm.smooth(0.5f, 6f, wlen) / Math.max(wlen, 0.0001f);
                    GL33.glUniform2f(GlLoc.loc(coverProg, "uWindW"),
                            -Storm.windX * wgain, -Storm.windZ * wgain);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uTrack"), 21);
                    GL33.glUniform4f(GlLoc.loc(coverProg, "uTrackWin"),
                            FootprintDraw.winX, FootprintDraw.winY, 0.020833334f, FootprintDraw.nowRel);
                    // The second component is how much new snow fills a print completely: the
                    // shader fades a print by 1 − smoothstep(0, 0.2, now − made).
                    GL33.glUniform2f(GlLoc.loc(coverProg, "uTrackOn"), onTracks ? 1f : 0f, 0.2f);
                    GL33.glUniformMatrix4fv(GlLoc.loc(coverProg, "uInvVP"), false, m16);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uDepth"), UNIT);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uColor"), 16);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uNormal"), 17);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uAlbedo"), 18);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uExposure"), 19);
                    GL33.glUniform1i(GlLoc.loc(coverProg, "uMotion"), 20);
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uHasMotion"), tMotion != 0 ? 1f : 0f);
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uGround"), groundRel);
                    // The shader treats a point as ground level when it lies less than 0.3 + slack
                    // above uGround, so raised relief within 24 m still counts as street.
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uLiftSlack"), liftSlack(s, 24f));
                    GL33.glUniform3f(GlLoc.loc(coverProg, "uEye"), camX, camY, camZ);
                    GL33.glUniform2f(GlLoc.loc(coverProg, "uOrigin"), (float) s.originX, (float) s.originZ);
                    float grx = (float) -s.originX, grz = (float) -s.originZ;
                    // The shader subtracts this from each point's world x and z and floors the
                    // result to pick one of the 64 × 64 exposure texels.
                    GL33.glUniform2f(GlLoc.loc(coverProg, "uGrid"), grx - s.exposureAX, grz - s.exposureAY);
                    // the floor of the storey the camera is on (storeys of 2.4494896 m), in render space
                    float floor = (float) Math.floor(s.originY / Ambient.STOREY + 0.001);
                    // Example: originY 5.0 / 2.4494896 ≈ 2.04, which floors to 2, so uFloor is 2 ×
                    // 2.4494896 − 5.0 ≈ −0.10. The added 0.001 keeps a camera standing exactly on
                    // a storey boundary, with rounding just below it, on the upper storey.
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uFloor"), (float) (floor * Ambient.STOREY - s.originY));
                    // uCover is the weather-wide cover. uCoverFloor is a minimum that the shader
                    // takes with the ground-map amount; it is zero when the snow-cover setting is
                    // off.
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uCover"), Storm.snowCover);
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uCoverFloor"),
                            Settings.snowCover ? Storm.gameSnowFloor : 0f);
                    groundUniforms(coverProg);
                    // The shader discards pixels nearer than this many metres, a wider margin when
                    // inside a vehicle.
                    GL33.glUniform1f(GlLoc.loc(coverProg, "uNear"), Screen.inAnyVehicle() ? 2.8f : 1.1f);
                    // Premultiplied "over" blending for colour, while the destination alpha is
                    // left untouched.
                    GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
                    // Three vertices make SCREEN_VS's single triangle covering the whole screen.
                    GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);
                    coverDrawn = true;
                }
            }

            // Wet ground: after the snow cover, before the particles.
            if (puddleCover > 0 && depth && colorOk && copyColor(fbo, vp[2], vp[3])) {
                // The inputs are bound again here, not taken over from the cover pass, because
                // that pass may have been skipped this frame.
                int tNormal = VP.target(2), tAlbedo = VP.target(3);
                if (tNormal != 0 && tAlbedo != 0) {
                    int tMotion = VP.target(4);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 16);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, colorTex);
                    GL33.glBindSampler(16, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 17);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, tNormal);
                    GL33.glBindSampler(17, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 18);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, tAlbedo);
                    GL33.glBindSampler(18, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 20);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, tMotion != 0 ? tMotion : tAlbedo);
                    GL33.glBindSampler(20, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 19);
                    GL33.glBindSampler(19, 0);
                    WeatherVeil.uploadExposure(s);
                    float grx = (float) -s.originX, grz = (float) -s.originZ;
                    // Footprint data is used only while Footprints reports tracks as active;
                    // otherwise uTrackWin.w is 0 and the shader's track branch is skipped.
                    boolean onTracks = Footprints.active()
                            && FootprintDraw.update(grx, grz);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 21);
                    GL33.glBindTexture(GL33.GL_TEXTURE_2D, onTracks ? FootprintDraw.texture() : 0);
                    GL33.glBindSampler(21, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + 22);
                    int drift = SnowDrifts.texture();
                    if (drift == 0) GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0);
                    GL33.glBindSampler(22, 0);
                    GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
                    GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, fbo);
                    GL33.glViewport(vp[0], vp[1], vp[2], vp[3]);
                    GL33.glBindVertexArray(vao);
                    GL33.glEnable(GL33.GL_BLEND);
                    GL33.glBlendEquationSeparate(GL33.GL_FUNC_ADD, GL33.GL_FUNC_ADD);
                    GL33.glDisable(GL33.GL_DEPTH_TEST);

                    GL33.glUseProgram(waterProg);
                    GL33.glUniformMatrix4fv(GlLoc.loc(waterProg, "uInvVP"), false, m16);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uDepth"), UNIT);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uColor"), 16);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uNormal"), 17);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uAlbedo"), 18);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uExposure"), 19);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uMotion"), 20);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uTrack"), 21);
                    GL33.glUniform1i(GlLoc.loc(waterProg, "uDriftMap"), 22);
                    GL33.glUniform1f(GlLoc.loc(waterProg, "uHasMotion"), tMotion != 0 ? 1f : 0f);
                    GL33.glUniform1f(GlLoc.loc(waterProg, "uGround"), groundRel);
                    GL33.glUniform1f(GlLoc.loc(waterProg, "uLiftSlack"), liftSlack(s, 24f));
                    GL33.glUniform3f(GlLoc.loc(waterProg, "uEye"), camX, camY, camZ);
                    GL33.glUniform2f(GlLoc.loc(waterProg, "uOrigin"), (float) s.originX, (float) s.originZ);
                    GL33.glUniform2f(GlLoc.loc(waterProg, "uGrid"), grx - s.exposureAX, grz - s.exposureAY);
                    float wfloor = (float) Math.floor(s.originY / Ambient.STOREY + 0.001);
                    GL33.glUniform1f(GlLoc.loc(waterProg, "uFloor"),
                            (float) (wfloor * Ambient.STOREY - s.originY));
                    GL33.glUniform1f(GlLoc.loc(waterProg, "uNear"), Screen.inAnyVehicle() ? 2.8f : 1.1f);
                    GL33.glUniform4f(GlLoc.loc(waterProg, "uTrackWin"),
                            FootprintDraw.winX, FootprintDraw.winY, 0.020833334f,
                            onTracks ? 1f : 0f);
                    // The rain fallen and the time now, on the same scales as the values the track
                    // map stores for each print; the shader's rewet and age terms are differences
                    // between the two.
                    GL33.glUniform2f(GlLoc.loc(waterProg, "uTrackNow"),
                            FootprintDraw.rainRel, FootprintDraw.timeRel);
                    GL33.glUniform3f(GlLoc.loc(waterProg, "uDriftWin"),
                            SnowDrifts.winX, SnowDrifts.winY, drift != 0 ? 1f : 0f);
                    // The fourth component is the heavier of the two rain values; the shader uses
                    // it to shorten the life of prints and to push rain in at openings.
                    GL33.glUniform4f(GlLoc.loc(waterProg, "uWater"),
                            Storm.wetness, Storm.puddleCover, Storm.waterDepth,
                            Math.max(Storm.rain, Storm.vpRain));
                    float wlen = (float) Math.hypot(Storm.windX, Storm.windZ);
                    float wgain = Storm.smooth(0.5f, 6f, wlen) / Math.max(wlen, 0.0001f);
                    GL33.glUniform2f(GlLoc.loc(waterProg, "uWindW"),
                            -Storm.windX * wgain, -Storm.windZ * wgain);
                    groundUniforms(waterProg);
                    // The sky and zenith colours that standing water and wet floors reflect.
                    GL33.glUniform3f(GlLoc.loc(waterProg, "uSky"), s.skyR, s.skyG, s.skyB);
                    GL33.glUniform3f(GlLoc.loc(waterProg, "uZenith"), s.zenithR, s.zenithG, s.zenithB);
                    // The water shader writes alpha 1, so under this blend its colour replaces the
                    // pixel; the shader has already mixed in each effect at its own strength.
                    GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
                    GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);
                    waterDrawn = true;
                }
            }

            // Ground fog banks.
            if (bank > 0 && depth) {
                // The fog banks are drawn against the depth copy with the depth test off, like the
                // other screen passes.
                GL33.glDisable(GL33.GL_DEPTH_TEST);
                GL33.glUseProgram(fogProg);
                GL33.glUniformMatrix4fv(GlLoc.loc(fogProg, "uInvVP"), false, m16);
                GL33.glUniform1i(GlLoc.loc(fogProg, "uDepth"), UNIT);
                GL33.glUniform3f(GlLoc.loc(fogProg, "uEye"), camX, camY, camZ);
                GL33.glUniform1f(GlLoc.loc(fogProg, "uGround"), groundRel);
                GL33.glUniform1f(GlLoc.loc(fogProg, "uAmount"), bank);
                // the origin anchors the patches to the world
                GL33.glUniform2f(GlLoc.loc(fogProg, "uOrigin"), (float) s.originX, (float) s.originZ);
                GL33.glUniform2f(GlLoc.loc(fogProg, "uDrift"), Ambient.bankDriftX, Ambient.bankDriftY);
                // Mostly fog colour, brightened by the sky. Example: fog 0.6 and sky 0.4 in a
                // channel give 0.54 + 0.10 = 0.64.
                GL33.glUniform3f(GlLoc.loc(fogProg, "uColor"),
                        s.fogR * 0.9f + s.skyR * 0.25f, s.fogG * 0.9f + s.skyG * 0.25f, s.fogB * 0.9f + s.skyB * 0.25f);
                GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
                GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);
            }

            // Rainbow, moonbow and fogbow, as added light.
            float moon = Sky.moonbow, fogbow = Sky.fogbow;
            // Kind 0 is the rainbow, 1 the moonbow and 2 the fogbow, all drawn by the same program
            // with uKind choosing the branch. Each kind with a positive amount gets its own
            // full-screen draw.
            for (int kind = 0; kind < 3; kind++) {
                float amount = kind == 0 ? bow : kind == 1 ? moon : fogbow;
                if (amount <= 0 || !depth) continue;
                // The fogbow takes the moon as its light while the sun is below the horizon; the
                // moonbow always does.
                boolean fromMoon = kind == 1 || (kind == 2 && s.sunTrueY < 0);
                GL33.glDisable(GL33.GL_DEPTH_TEST);
                GL33.glUseProgram(bowProg);
                GL33.glUniformMatrix4fv(GlLoc.loc(bowProg, "uInvVP"), false, m16);
                GL33.glUniform1i(GlLoc.loc(bowProg, "uDepth"), UNIT);
                GL33.glUniform3f(GlLoc.loc(bowProg, "uEye"), camX, camY, camZ);
                if (fromMoon) {
                    GL33.glUniform3f(GlLoc.loc(bowProg, "uSun"), s.skyMoonX, s.skyMoonY, s.skyMoonZ);
                } else {
                    GL33.glUniform3f(GlLoc.loc(bowProg, "uSun"), s.skySunX, s.skySunY, s.skySunZ);
                }
                GL33.glUniform1f(GlLoc.loc(bowProg, "uKind"), kind);
                // A forced rainbow stays visible under a weak sun, because its gain is never below
                // 0.6.
                float sunGain = Ambient.rainbowForced ? Math.max(s.sunStrength, 0.6f) : s.sunStrength;
                if (fromMoon) {
                    // a faint, slightly blue light that grows with the moon's phase
                    float moonGain = 0.05f + 0.25f * Math.max(0, Math.min(1, s.moonFace));
                    // Example: moonFace 0.5 gives a gain of 0.05 + 0.25 × 0.5 = 0.175, so the
                    // light is (0.154, 0.161, 0.175).
                    GL33.glUniform3f(GlLoc.loc(bowProg, "uSunColor"),
                            0.88f * moonGain, 0.92f * moonGain, 1.0f * moonGain);
                } else if (kind == 2) {
                    // A fogbow lit by the sun never falls below 0.4 of the sun's colour.
                    float gain = Math.max(sunGain, 0.4f);
                    GL33.glUniform3f(GlLoc.loc(bowProg, "uSunColor"), s.sunR * gain, s.sunG * gain, s.sunB * gain);
                } else {
                    GL33.glUniform3f(GlLoc.loc(bowProg, "uSunColor"), s.sunR * sunGain, s.sunG * sunGain, s.sunB * sunGain);
                }
                GL33.glUniform1f(GlLoc.loc(bowProg, "uAmount"), amount);
                // the far terrain's depth, where the main depth shows sky; without a valid range the depth copy
                // stands in and the range is zero
                int fFar = VP.target(1);
                // The range is valid only when the far target exists and 0 < near < far. The
                // shader tests uFarRange.x > 0, so passing zeros turns the far-terrain lookup off.
                boolean haveRange = fFar != 0 && f.farFar > f.farNear && f.farNear > 0;
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + 17);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, haveRange ? fFar : depthTex);
                GL33.glBindSampler(17, 0);
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
                GL33.glUniform1i(GlLoc.loc(bowProg, "uFarDepth"), 17);
                GL33.glUniform2f(GlLoc.loc(bowProg, "uFarRange"),
                        haveRange ? f.farNear : 0, haveRange ? f.farFar : 0);
                // the view direction, to turn the far depth into a distance along each ray
                GL33.glUniform3f(GlLoc.loc(bowProg, "uForward"),
                        -f.view.m02(), -f.view.m12(), -f.view.m22());
                // Additive blending: the shader writes alpha 0 and the light is added on top of
                // the scene.
                GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE, GL33.GL_ZERO, GL33.GL_ONE);
                GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);
            }

            // Rain and frost on window glass, refracting the colour copy on unit 16.
            if (newGlass > 0 && depth && colorOk && copyColor(fbo, vp[2], vp[3])) {
                // Rebuilt every frame: each window becomes 6 vertices of 8 floats in glassUpload.
                glassUpload.clear();
                for (int w = 0; w < newGlass; w++) {
                    float wx = windows[w * 4], wz = windows[w * 4 + 1], floor = windows[w * 4 + 2];
                    boolean alongX = windows[w * 4 + 3] > 0.5f;
                    // The pane's bottom in render space, lifted by the relief at the centre of the
                    // window's block. Example: storey 1 with originY 3.0 gives 2.449 − 3.0 ≈
                    // −0.55, plus the lift.
                    float y0 = floor * Ambient.STOREY - (float) s.originY + lift(s, wx + 0.5, wz + 0.5);
                    float y1 = y0 + Ambient.STOREY;
                    // one storey high, one block along x or z from the window's block corner
                    float x0 = rx(s, wx), z0 = rz(s, wz);
                    // Example: a window at block (10, 20) that runs along x spans from rx(10) to
                    // rx(11) at z = rz(20). Otherwise it spans rz(20) to rz(21) at x = rx(10).
                    float x1 = alongX ? rx(s, wx + 1) : x0;
                    float z1 = alongX ? z0 : rz(s, wz + 1);
                    // The seed varies the bead and run patterns from window to window.
                    quad(x0, z0, x1, z1, y0, y1, wx * 7.31f + wz * 3.17f);
                }
                glassUpload.flip();
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, glassVbo);
                GL33.glBufferData(GL33.GL_ARRAY_BUFFER, glassUpload, GL33.GL_STREAM_DRAW);
                for (int i = 0; i < 2; i++) {
                    GL33.glEnableVertexAttribArray(i);
                    // A 32-byte stride, which is 8 floats per vertex. Attribute 0 reads position
                    // and u, attribute 1 reads v, seed and padding. A divisor of 0 makes them
                    // per-vertex, unlike the instanced particle and bolt passes.
                    GL33.glVertexAttribPointer(i, 4, GL33.GL_FLOAT, false, 32, (long) i * 16);
                    GL33.glVertexAttribDivisor(i, 0);
                }
                // Attributes 2 and 3 are turned off so the glass draw reads only the two arrays
                // just set up.
                for (int i = 2; i < 4; i++) GL33.glDisableVertexAttribArray(i);

                GL33.glUseProgram(glassProg);
                // The glass is real geometry, so it needs the forward view-projection; this
                // overwrites the inverse matrix the screen passes used.
                f.viewProjection.get(m16);
                GL33.glUniformMatrix4fv(GlLoc.loc(glassProg, "uVP"), false, m16);
                GL33.glUniform1i(GlLoc.loc(glassProg, "uDepth"), UNIT);
                GL33.glUniform1i(GlLoc.loc(glassProg, "uColor"), 16);
                GL33.glUniform2f(GlLoc.loc(glassProg, "uViewport"), vp[2], vp[3]);
                GL33.glUniform1f(GlLoc.loc(glassProg, "uRain"), Windows.rain);
                GL33.glUniform1f(GlLoc.loc(glassProg, "uFrost"), Windows.frost);
                GL33.glUniform1f(GlLoc.loc(glassProg, "uWind"), Storm.clamp01(Storm.windSpeed / 8f));
                // Time wraps every 600 s, so the float stays small enough to keep sub-millisecond
                // steps for the running drops.
                GL33.glUniform1f(GlLoc.loc(glassProg, "uTime"), (System.nanoTime() % 600_000_000_000L) * 1e-9f);
                GL33.glUniform3f(GlLoc.loc(glassProg, "uLight"),
                        s.skyR * 0.5f + 0.05f, s.skyG * 0.5f + 0.05f, s.skyB * 0.5f + 0.06f);
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + 16);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, colorTex);
                GL33.glBindSampler(16, 0);
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
                GL33.glDisable(GL33.GL_DEPTH_TEST);
                GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
                // Six vertices per window, two triangles each.
                GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, newGlass * 6);
                glassDrawn = newGlass;
            } else {
                glassDrawn = 0;
            }

            // Particles, one instanced quad each, depth-tested against the scene.
            if (n > 0) {
                toRender(s, n);
                upload.clear();
                upload.put(inst, 0, n * 16).flip();
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
                // orphan the old storage before filling it
                GL33.glBufferData(GL33.GL_ARRAY_BUFFER, 131072L, GL33.GL_STREAM_DRAW);
                GL33.glBufferSubData(GL33.GL_ARRAY_BUFFER, 0, upload);
                for (int i = 0; i < 4; i++) {
                    GL33.glEnableVertexAttribArray(i);
                    // One 64-byte record per instance, split into four vec4 attributes at offsets
                    // 0, 16, 32 and 48. A divisor of 1 advances them once per particle, while
                    // PART_VS picks the quad corner from gl_VertexID.
                    GL33.glVertexAttribPointer(i, 4, GL33.GL_FLOAT, false, 64, (long) i * 16);
                    GL33.glVertexAttribDivisor(i, 1);
                }

                GL33.glUseProgram(partProg);
                f.viewProjection.get(m16);
                GL33.glUniformMatrix4fv(GlLoc.loc(partProg, "uVP"), false, m16);
                GL33.glUniform3f(GlLoc.loc(partProg, "uEye"), camX, camY, camZ);
                // the size of one pixel per metre of distance
                GL33.glUniform1f(GlLoc.loc(partProg, "uPixel"), 2f / (f.height * s.projection.m11()));
                // Particles are tested against fbo's own depth with LEQUAL, but the depth mask is
                // off, so they never hide each other.
                GL33.glEnable(GL33.GL_DEPTH_TEST);
                GL33.glDepthFunc(GL33.GL_LEQUAL);
                GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
                // Six vertices form two triangles per particle; PART_VS turns them into a streak,
                // a flat ring or a rotated camera-facing quad, depending on mode.
                GL33.glDrawArraysInstanced(GL33.GL_TRIANGLES, 0, 6, n);
            }

            // Lightning bolts: additive segments, occluded in the shader against the depth copy.
            if (bn > 0 && boltLum > 0.01f && depth) {
                // Each segment becomes one instance of two vec4s: the start with the width factor,
                // then the end with a 0 that BOLT_VS never reads.
                boltUpload.clear();
                for (int i = 0; i < bn; i++) {
                    int b = i * 8;
                    float ay = lift(s, bolt[b], bolt[b + 1]), by = lift(s, bolt[b + 3], bolt[b + 4]);
                    // Bolt heights get the relief lift at each end, so strikes land on raised
                    // terrain as particles do.
                    boltUpload.put(rx(s, bolt[b])).put(bolt[b + 2] - (float) s.originY + ay).put(rz(s, bolt[b + 1])).put(bolt[b + 6]);
                    boltUpload.put(rx(s, bolt[b + 3])).put(bolt[b + 5] - (float) s.originY + by).put(rz(s, bolt[b + 4])).put(0.0f);
                }
                boltUpload.flip();
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, boltVbo);
                GL33.glBufferData(GL33.GL_ARRAY_BUFFER, boltUpload, GL33.GL_STREAM_DRAW);
                for (int i = 0; i < 2; i++) {
                    GL33.glEnableVertexAttribArray(i);
                    GL33.glVertexAttribPointer(i, 4, GL33.GL_FLOAT, false, 32, (long) i * 16);
                    // Per instance: BOLT_VS builds the quad for one segment from the shared pair
                    // of attributes.
                    GL33.glVertexAttribDivisor(i, 1);
                }
                for (int i = 2; i < 4; i++) GL33.glDisableVertexAttribArray(i);

                // the scene's projection with the far plane pushed out to 30 km, so distant strikes are not clipped
                tmp.set(s.projection);
                // These are the usual OpenGL perspective depth terms for near 1 and far 30000: m22
                // = 30001 / −29999 ≈ −1.0000667 and m32 = 60000 / −29999 ≈ −2.0000667. The field
                // of view and aspect stay those of the scene's projection.
                float bfar = 30000.0f, bnear = 1.0f;
                tmp.m22((bfar + bnear) / (bnear - bfar));
                tmp.m32(2f * bfar * bnear / (bnear - bfar));
                // The bolts' own view-projection. The occlusion test in BOLT_FS compares view
                // depth, which this far plane does not change.
                boltVP.set(tmp).mul(f.view);
                boltVP.get(m16);

                GL33.glUseProgram(boltProg);
                GL33.glUniformMatrix4fv(GlLoc.loc(boltProg, "uVP"), false, m16);
                GL33.glUniform3f(GlLoc.loc(boltProg, "uEye"), camX, camY, camZ);
                GL33.glUniform1f(GlLoc.loc(boltProg, "uPixel"), 2f / (f.height * s.projection.m11()));
                GL33.glUniform1f(GlLoc.loc(boltProg, "uBright"), boltLum);
                GL33.glUniform1i(GlLoc.loc(boltProg, "uDepth"), UNIT);
                GL33.glUniform2f(GlLoc.loc(boltProg, "uViewport"), vp[2], vp[3]);
                // With the depth test off, BOLT_FS decides occlusion itself against the depth
                // copy, and the additive blend adds light without changing alpha.
                GL33.glDisable(GL33.GL_DEPTH_TEST);
                GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE, GL33.GL_ZERO, GL33.GL_ONE);
                GL33.glDrawArraysInstanced(GL33.GL_TRIANGLES, 0, 6, bn);
            }

            // Divisors go back to 0 and the arrays are disabled, so the next frame starts from the
            // same state of this VAO.
            for (int i = 0; i < 4; i++) {
                GL33.glVertexAttribDivisor(i, 0);
                GL33.glDisableVertexAttribArray(i);
            }
            // Reached only if every pass issued its calls. A pending error throws, and draw's
            // catch then switches the drawing off.
            int err = GL33.glGetError();
            if (err != GL33.GL_NO_ERROR) {
                throw new IllegalStateException("GL error 0x" + Integer.toHexString(err));
            }
        } finally {
            // This runs on success and on failure alike, so a failing pass never leaves the
            // renderer with changed bindings, blending, depth or scissor state.
            GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, prevUnpack);
            // Each unit must be made active before its texture can be rebound. The originally
            // active unit is restored only after all units are done, because each bind goes to
            // whichever unit is active.
            for (int i = prevUnits.length - 1; i >= 0; i--) {
                GL33.glActiveTexture(GL33.GL_TEXTURE0 + 17 + i);
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, prevUnits[i]);
                GL33.glBindSampler(17 + i, prevUnitSamp[i]);
            }
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + 16);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, prevTex16);
            GL33.glBindSampler(16, prevSamp16);
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, prevTex);
            GL33.glBindSampler(UNIT, prevSamp);
            GL33.glActiveTexture(prevUnit);
            GL33.glUseProgram(prevProg);
            GL33.glBindVertexArray(prevVao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, prevArr);
            GL33.glBlendEquationSeparate(prevEqRgb, prevEqA);
            GL33.glBlendFuncSeparate(prevSrcRgb, prevDstRgb, prevSrcA, prevDstA);
            if (prevBlend) GL33.glEnable(GL33.GL_BLEND); else GL33.glDisable(GL33.GL_BLEND);
            GL33.glDepthFunc(prevFunc);
            GL33.glDepthMask(prevMask);
            if (prevDepth) GL33.glEnable(GL33.GL_DEPTH_TEST); else GL33.glDisable(GL33.GL_DEPTH_TEST);
            if (prevCull) GL33.glEnable(GL33.GL_CULL_FACE); else GL33.glDisable(GL33.GL_CULL_FACE);
            if (prevScissor) GL33.glEnable(GL33.GL_SCISSOR_TEST); else GL33.glDisable(GL33.GL_SCISSOR_TEST);
            // Read and draw framebuffers are restored separately, because the copy helpers bind
            // them separately.
            GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, prevReadFbo);
            GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, prevWriteFbo);
            GL33.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
        }
    }

    private static final float[] m16 = new float[16];
    private static final Matrix4f boltVP = new Matrix4f(), tmp = new Matrix4f();

    /**
     * Two triangles from the pane's lower edge to its top. u runs 0 to 1 along the wall and v runs
     * 0 to the pane's height in metres, which is what GLASS_FS's drops and frost expect.
     */
    private static void quad(float x0, float z0, float x1, float z1, float y0, float y1, float seed) {
        // vertex layout: position, u along the wall, v in metres up the storey, seed, padding
        float[][] v = {
                {x0, y0, z0, 0, 0}, {x1, y0, z1, 1, 0}, {x1, y1, z1, 1, y1 - y0},
                {x0, y0, z0, 0, 0}, {x1, y1, z1, 1, y1 - y0}, {x0, y1, z0, 0, y1 - y0},
        };
        // Each vertex is 8 floats: position, u, v, seed and two zeros that fill attribute 1 up to
        // a vec4.
        for (float[] p : v) glassUpload.put(p[0]).put(p[1]).put(p[2]).put(p[3]).put(p[4]).put(seed).put(0).put(0);
    }

    /** Copy of the frame's colour, read by the cover, water and glass passes. */
    private static int colorTex, colorFbo, colorW, colorH;

    /**
     * Latched to false on the first failed allocation or blit; after that every pass that needs
     * the colour copy skips.
     */
    private static boolean colorOk = true;

    // Blits the frame's colour into colorTex; false (and the copy switched off) on any failure.
    private static boolean copyColor(int previousFbo, int texW, int texH) {
        // A zero-sized viewport returns false without changing colorOk, so a later frame can still
        // copy.
        if (texW <= 0 || texH <= 0) return false;
        int prevRead = GL33.glGetInteger(GL33.GL_READ_BUFFER);
        // The texture is reallocated only when missing or when the viewport size changes; the
        // framebuffer object is created once and reused.
        if (colorTex == 0 || texW != colorW || texH != colorH) {
            if (colorTex == 0) colorTex = GL33.glGenTextures();
            if (colorFbo == 0) colorFbo = GL33.glGenFramebuffers();

            GL33.glActiveTexture(GL33.GL_TEXTURE0 + 16);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, colorTex);
            // Half-float RGBA keeps the frame's bright values without clipping. Linear filtering
            // lets the glass shader sample between pixels when it shifts coordinates for
            // refraction.
            GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA16F, texW, texH, 0, GL33.GL_RGBA, GL33.GL_FLOAT, (ByteBuffer) null);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);

            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, colorFbo);
            GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL33.GL_TEXTURE_2D, colorTex, 0);
            // Completeness is checked once per reallocation; an incomplete target turns the colour
            // copy off for the session.
            boolean ok = GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER) == GL33.GL_FRAMEBUFFER_COMPLETE;
            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, previousFbo);
            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
            // The active unit returns to UNIT, where drawGL expects it.
            if (!ok) { colorOk = false; Log.warn("window glass: colour copy target incomplete; rain on windows off"); return false; }
            colorW = texW;
            colorH = texH;
        }
        // Pending errors are drained so that the check below covers only the blit.
        while (GL33.glGetError() != GL33.GL_NO_ERROR) {}
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, previousFbo);
        // The source is colour attachment 0 of the frame's target; the read buffer saved at entry
        // is restored afterwards.
        GL33.glReadBuffer(GL33.GL_COLOR_ATTACHMENT0);
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, colorFbo);
        // Same size on both sides with nearest filtering: a pixel-exact copy.
        GL33.glBlitFramebuffer(0, 0, texW, texH, 0, 0, texW, texH,
                GL33.GL_COLOR_BUFFER_BIT, GL33.GL_NEAREST);
        int err = GL33.glGetError();
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, previousFbo);
        GL33.glReadBuffer(prevRead);
        // Binding GL_FRAMEBUFFER sets both the read and draw bindings back to the frame's target
        // before any pass draws.
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, previousFbo);
        if (err != GL33.GL_NO_ERROR) {
            colorOk = false;
            Log.warn("window glass: colour copy failed (GL error " + err + "); rain on windows off");
            return false;
        }
        return true;
    }

    /**
     * The depth copy's texture, framebuffer and current size; the texture stays bound on UNIT
     * throughout drawGL.
     */
    private static int depthTex, depthFbo, depthW, depthH;
    private static boolean depthOk = true;

    // Blits the frame's depth into depthTex; false (and the copy switched off) on any failure.
    private static boolean copyDepth(int previousFbo, int texW, int texH) {
        if (texW <= 0 || texH <= 0) return false;
        // Reallocated only when missing or when the viewport size changes, like the colour copy.
        if (depthTex == 0 || texW != depthW || texH != depthH) {
            if (depthTex == 0) depthTex = GL33.glGenTextures();
            if (depthFbo == 0) depthFbo = GL33.glGenFramebuffers();

            GL33.glActiveTexture(GL33.GL_TEXTURE0 + UNIT);
            GL33.glBindTexture(GL33.GL_TEXTURE_2D, depthTex);
            // A depth blit requires the source and destination depth formats to match. A frame
            // depth buffer in another format therefore makes the blit below raise an error, which
            // turns the copy off.
            GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_DEPTH24_STENCIL8, texW, texH, 0,
                    GL33.GL_DEPTH_STENCIL, GL33.GL_UNSIGNED_INT_24_8, (ByteBuffer) null);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST);
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST);
            // Compare mode off, so sampler2D reads in the shaders return raw depth values.
            GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_MODE, GL33.GL_NONE);

            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, depthFbo);
            GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_DEPTH_STENCIL_ATTACHMENT, GL33.GL_TEXTURE_2D, depthTex, 0);
            // The framebuffer has no colour attachment, so draw and read buffers are set to none;
            // completeness is checked with that setting.
            GL33.glDrawBuffer(GL33.GL_NONE);
            GL33.glReadBuffer(GL33.GL_NONE);
            boolean ok = GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER) == GL33.GL_FRAMEBUFFER_COMPLETE;
            GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, previousFbo);
            if (!ok) { depthOk = false; Log.warn("world details: depth copy target incomplete; fog banks, rainbows and bolts off"); return false; }
            depthW = texW;
            depthH = texH;
        }
        // Drained for the same reason as in copyColor.
        while (GL33.glGetError() != GL33.GL_NO_ERROR) {}
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, previousFbo);
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, depthFbo);
        // GL accepts only nearest filtering for depth blits.
        GL33.glBlitFramebuffer(0, 0, texW, texH, 0, 0, texW, texH,
                GL33.GL_DEPTH_BUFFER_BIT, GL33.GL_NEAREST);
        int err = GL33.glGetError();
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, previousFbo);
        if (err != GL33.GL_NO_ERROR) {
            depthOk = false;
            Log.warn("world details: depth copy failed (GL error " + err + "); fog banks, rainbows and bolts off");
            return false;
        }
        return true;
    }

    private static void init() throws Exception {
        // partProg is assigned first, so any later call returns here once the programs exist. Any
        // exception propagates to draw, which disables drawing.
        if (partProg != 0) return;
        if (!reflected) {
            reflected = true;
            // A public no-argument method found by name through VP.cls; it is looked up only once.
            bindTarget = VP.cls("viewpoint.render.WorldRenderer").getMethod("bindTarget");
        }
        // The screen passes (fog, bow, cover, water) share SCREEN_VS; particles, bolts and glass
        // each have their own vertex shader.
        partProg = program(PART_VS, PART_FS);
        fogProg = program(SCREEN_VS, FOG_FS);
        bowProg = program(SCREEN_VS, BOW_FS);
        boltProg = program(BOLT_VS, BOLT_FS);
        glassProg = program(GLASS_VS, GLASS_FS);
        coverProg = program(SCREEN_VS, COVER_FS);
        waterProg = program(SCREEN_VS, WATER_FS);
        glassVbo = GL33.glGenBuffers();
        // 1152 floats hold 24 windows × 6 vertices × 8 floats, matching the windows array's
        // capacity.
        glassUpload = BufferUtils.createFloatBuffer(1152);
        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        boltVbo = GL33.glGenBuffers();
        upload = BufferUtils.createFloatBuffer(Ambient.MAX * Ambient.REC);
        boltUpload = BufferUtils.createFloatBuffer(Ambient.SEGMENTS * 8);
        Log.info("world details ready");
    }

    private static FloatBuffer boltUpload;

    static int program(String vs, String fs) {
        // Compiles both stages, links them, and returns the program id; a compile or link failure
        // throws with GL's info log.
        int v = shader(GL33.GL_VERTEX_SHADER, vs);
        int fsh = shader(GL33.GL_FRAGMENT_SHADER, fs);
        int p = GL33.glCreateProgram();
        // a new program may reuse an old id; drop any locations cached for it
        GlLoc.forget(p);
        GL33.glAttachShader(p, v);
        GL33.glAttachShader(p, fsh);
        // Fixed locations are bound before linking, so attribute indices 0 to 3 mean the same in
        // every program and one VAO layout serves them all. GL ignores names that a shader does
        // not use.
        GL33.glBindAttribLocation(p, 0, "aPos");
        GL33.glBindAttribLocation(p, 1, "aVel");
        GL33.glBindAttribLocation(p, 2, "aCol");
        GL33.glBindAttribLocation(p, 3, "aPar");
        GL33.glLinkProgram(p);
        // Deleting the shaders after linking only marks them for deletion; GL frees them when the
        // program is deleted.
        GL33.glDeleteShader(v);
        GL33.glDeleteShader(fsh);
        // A failed program is deleted before throwing, so the id is not left allocated.
        if (GL33.glGetProgrami(p, GL33.GL_LINK_STATUS) != GL33.GL_TRUE) {
            String log = GL33.glGetProgramInfoLog(p);
            GL33.glDeleteProgram(p);
            throw new IllegalStateException("program link: " + log);
        }
        return p;
    }

    /**
     * Compiles one stage; on failure the shader is deleted and its info log is thrown.
     */
    private static int shader(int type, String src) {
        int id = GL33.glCreateShader(type);
        GL33.glShaderSource(id, src);
        GL33.glCompileShader(id);
        if (GL33.glGetShaderi(id, GL33.GL_COMPILE_STATUS) != GL33.GL_TRUE) {
            String log = GL33.glGetShaderInfoLog(id);
            GL33.glDeleteShader(id);
            throw new IllegalStateException("shader compile: " + log);
        }
        return id;
    }

    /** Whether a failure switched the drawing off for the rest of the session. */
    public static boolean failed() { return failed; }

    // Particles: aPos position and size, aVel velocity and streak length, aCol colour, aPar mode/angle/seed/life.
    // mode 0 water streak, 1 snow mote, 2 leaf, 4 ring on the ground, 5 hailstone, 6 St. Elmo's fire, others
    // a camera-facing quad.
    static final String PART_VS = String.join("\n",
            "#version 330 core",
            "in vec4 aPos;   // render position, size (m)",
            "in vec4 aVel;   // render velocity (m/s), stretch (s)",
            "in vec4 aCol;   // lit colour, alpha",
            "in vec4 aPar;   // mode, rotation, seed, life fraction",
            "uniform mat4 uVP;",
            "uniform vec3 uEye;",
            "uniform float uPixel;",
            "out vec2 vUv; out vec4 vCol; flat out int vMode; out float vSeed;",
            "const vec2 C[6] = vec2[6](vec2(-1,-1), vec2(1,-1), vec2(1,1), vec2(-1,-1), vec2(1,1), vec2(-1,1));",
            "void main() {",
            "  vec2 c = C[gl_VertexID];",
            "  int mode = int(aPar.x + 0.5);",
            "  vec3 p = aPos.xyz;",
            "  float s = aPos.w;",
            "  vec3 toEye = uEye - p;",
            "  float dist = length(toEye);",
            "  vec3 wp;",
            "  if (mode == 0) {",
            "    // streak along the velocity (water drops), at least ~0.7 px wide",
            "    vec3 v = aVel.xyz; float sp = length(v);",
            "    vec3 dir = sp > 1e-4 ? v / sp : vec3(0.0, -1.0, 0.0);",
            "    vec3 side = cross(dir, toEye); side = length(side) > 1e-4 ? normalize(side) : vec3(1.0, 0.0, 0.0);",
            "    float w = max(s, dist * uPixel * 0.7);",
            "    float len = max(sp * aVel.w, w * 2.0);",
            "    wp = p - dir * len * (0.5 - 0.5 * c.y) + side * w * c.x;",
            "  } else if (mode == 4) {",
            "    // ring lying on the ground",
            "    wp = p + vec3(c.x * s, 0.0, c.y * s);",
            "  } else {",
            "    // camera-facing quad, rotated (breath puffs, leaves)",
            "    vec3 f = dist > 1e-4 ? toEye / dist : vec3(0.0, 0.0, 1.0);",
            "    vec3 r = normalize(cross(vec3(0.0, 1.0, 0.0), f) + vec3(1e-4, 0.0, 0.0));",
            "    vec3 u = cross(f, r);",
            "    float ca = cos(aPar.y), sa = sin(aPar.y);",
            "    vec2 q = vec2(ca * c.x - sa * c.y, sa * c.x + ca * c.y);",
            "    if (mode == 2) q.y *= 0.55 + 0.45 * abs(sin(aPar.y * 1.7));   // a tumbling leaf foreshortens",
            "    float sz = mode == 2 ? max(s, dist * uPixel * 0.8) : (mode == 5 ? max(s, dist * uPixel * 0.9) : s);",
            "    wp = p + (r * q.x + u * q.y) * sz;",
            "  }",
            "  gl_Position = uVP * vec4(wp, 1.0);",
            "  vUv = c; vCol = aCol; vMode = mode; vSeed = aPar.z;",
            "}");

    /**
     * Alpha profiles per mode, written premultiplied to match the ONE, ONE_MINUS_SRC_ALPHA blend.
     * Streaks taper across their width and fade at the tail end (vUv.y = −1). Rings are thin bands
     * at radius 0.9 of the quad, and snow motes are soft discs. The mode 6 branch writes alpha 0,
     * which under that blend adds its light. Modes with no branch of their own fall to the lozenge
     * shape. In PART_VS, a streak runs from p back to p − dir × len, where len is the larger of
     * speed × stretch and twice the width; for example 8 m/s × 0.02 s gives 0.16 m.
     */
    static final String PART_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv; in vec4 vCol; flat in int vMode; in float vSeed;",
            "out vec4 fragColor;",
            "void main() {",
            "  float a;",
            "  if (vMode == 0) {",
            "    a = (1.0 - abs(vUv.x)) * smoothstep(-1.0, -0.6, vUv.y);",
            "  } else if (vMode == 4) {",
            "    float r = length(vUv);",
            "    a = 1.0 - smoothstep(0.0, 0.09, abs(r - 0.9));",
            "    a *= 0.8;",
            "  } else if (vMode == 1) {",
            "    float r = length(vUv);",
            "    a = (1.0 - smoothstep(0.2, 1.0, r)) * (0.75 + 0.25 * sin(vSeed * 40.0 + vUv.x * 3.0));",
            "  } else if (vMode == 6) {",
            "    // 3.19.0: St. Elmo's fire: a corona discharge, a small violet-blue core with a brush of thin flickering",
            "    // streamers fanning out from it (added light, so it glows on whatever it sits on)",
            "    float r = length(vUv);",
            "    if (r > 1.0) discard;",
            "    float ang = atan(vUv.y, vUv.x);",
            "    float k = 7.0 + floor(vSeed * 4.0);",
            "    float streamers = pow(0.5 + 0.5 * cos(ang * k + vSeed * 40.0), 9.0) * (0.6 + 0.4 * cos(ang * 2.0 * k + vSeed * 70.0));",
            "    float brush = streamers * (1.0 - smoothstep(0.15, 1.0, r)) * smoothstep(0.0, 0.12, r);",
            "    float core = exp(-r * r * 30.0);",
            "    vec3 tint = mix(vec3(0.55, 0.6, 1.0), vec3(0.85, 0.85, 1.0), core);",
            "    fragColor = vec4(tint * (core * 1.4 + brush * 0.9) * vCol.a * 2.0, 0.0);",
            "    return;",
            "  } else if (vMode == 5) {",
            "    // hailstone: a small bright ice pellet with a highlight",
            "    float r = length(vUv);",
            "    if (r > 1.0) discard;",
            "    a = 1.0 - smoothstep(0.7, 1.0, r);",
            "    vec3 col = vCol.rgb * (0.8 + 0.35 * smoothstep(0.6, 0.0, length(vUv - vec2(-0.3, 0.35))));",
            "    a *= vCol.a;",
            "    fragColor = vec4(col * a, a);",
            "    return;",
            "  } else {",
            "    // leaf / scrap: rounded lozenge, darker edge",
            "    vec2 q = vUv;",
            "    float d = length(vec2(q.x * 1.0, q.y * 0.6 + q.x * q.x * 0.25 * (vSeed - 0.5)));",
            "    if (d > 0.95) discard;",
            "    a = 1.0;",
            "    vec3 col = vCol.rgb * (0.85 + 0.15 * smoothstep(0.95, 0.4, d));",
            "    fragColor = vec4(col * vCol.a, vCol.a);",
            "    return;",
            "  }",
            "  a *= vCol.a;",
            "  if (a <= 0.002) discard;",
            "  fragColor = vec4(vCol.rgb * a, a);",
            "}");

    // one triangle covering the screen
    static final String SCREEN_VS = String.join("\n",
            "#version 330 core",
            "out vec2 vUv;",
            "void main() {",
            "  vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);",
            "  vUv = p;",
            "  gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);",
            "}");

    /**
     * In SCREEN_VS, vertices 0, 1 and 2 map to (0,0), (2,0) and (0,2), so one triangle covers the
     * screen with vUv running 0..1 across it. The fog density falls off with height, and its mean
     * along the ray has the closed form H(e0 − e1)/dh. Example: eye 1.7 m above ground, a point on
     * the ground and H 2.2 give a column of about 0.70. With a 50 m ray, amount 1 and full
     * patches, tau is about 1.57 and the alpha is about 0.79. Sky and anything past 300 m count as
     * exactly 300 m.
     */
    static final String FOG_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv;",
            "uniform sampler2D uDepth;",
            "uniform mat4 uInvVP;",
            "uniform vec3 uEye, uColor;",
            "uniform float uGround, uAmount;",
            "uniform vec2 uOrigin, uDrift;",
            "out vec4 fragColor;",
            "float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }",
            "float vnoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(hash(i), hash(i + vec2(1, 0)), f.x), mix(hash(i + vec2(0, 1)), hash(i + vec2(1, 1)), f.x), f.y); }",
            "float bank(vec3 p) {",
            "  // world-anchored patches (render x/z = -(world) - origin), drifting with the wind",
            "  vec2 w = -(p.xz + uOrigin) - uDrift;",
            "  float n = 0.65 * vnoise(w / 46.0) + 0.35 * vnoise(w / 13.0 + 7.3);",
            "  return smoothstep(0.32, 0.72, n);",
            "}",
            "void main() {",
            "  float d = texture(uDepth, vUv).r;",
            "  vec4 q = uInvVP * vec4(vUv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);",
            "  vec3 p = q.xyz / q.w;",
            "  vec3 ray = p - uEye;",
            "  float L = length(ray);",
            "  if (d >= 0.99999 || L > 300.0) { ray *= 300.0 / max(L, 1e-3); L = 300.0; p = uEye + ray; }",
            "  const float H = 2.2, D = 0.045;          // scale height (m), density at the ground (1/m)",
            "  float h0 = uEye.y - uGround, h1 = p.y - uGround;",
            "  float e0 = exp(-max(h0, 0.0) / H), e1 = exp(-max(h1, 0.0) / H);",
            "  float dh = h1 - h0;",
            "  float column = abs(dh) > 1e-3 ? H * (e0 - e1) / dh : e0;      // mean density factor along the ray",
            "  float patchy = 0.25 * bank(uEye + ray * 0.15) + 0.35 * bank(uEye + ray * 0.45) + 0.4 * bank(uEye + ray * 0.85);",
            "  float tau = D * uAmount * column * L * (0.25 + 0.75 * patchy);",
            "  float a = min(1.0 - exp(-tau), 0.85);",
            "  fragColor = vec4(uColor * a, a);",
            "}");

    /**
     * The ray direction comes from the far-plane point, and ang is the angle from the point
     * opposite the light. Surfaces hide the bow unless they are far away: beyond 110..320 m for
     * bows, 10..40 m for the fogbow. The far-terrain depth is linearised, then divided by dot(dir,
     * forward) to give distance along the ray; at 60° off axis that doubles it. The secondary is
     * reversed: at 53.5° its argument is 40.6 (violet), and at 50.4° it is 43.7 (red). Output is
     * additive with alpha 0, and NaNs are discarded.
     */
    static final String BOW_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv;",
            "uniform sampler2D uDepth, uFarDepth;",
            "uniform mat4 uInvVP;",
            "uniform vec3 uEye, uSun, uSunColor, uForward;",
            "uniform vec2 uFarRange;",
            "uniform float uAmount;",
            "uniform float uKind;                                     // 0 rainbow, 1 moonbow, 2 fogbow",
            "out vec4 fragColor;",
            "vec3 spectrum(float t) {   // 0 violet .. 1 red, as a rainbow's colours run",
            "  vec3 c = clamp(abs(fract((1.0 - t) * 0.72 + vec3(0.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0) - 1.0, 0.0, 1.0);",
            "  return c * c * (3.0 - 2.0 * c);",
            "}",
            "// a bow: its colours across [a0 (inner) .. a1 (outer)] at angle ang, with a sharp outer edge",
            "vec3 bow(float ang, float a0, float a1, float sharpness) {",
            "  float p = (ang - a0) / (a1 - a0);",
            "  if (p < -0.3 || p > 1.1) return vec3(0.0);",
            "  float inside = smoothstep(-0.3, 0.2, p);",
            "  float outer = 1.0 - smoothstep(0.95, 1.0 + 0.1 / sharpness, p);",
            "  return spectrum(clamp(p, 0.0, 1.0)) * inside * outer;",
            "}",
            "void main() {",
            "  vec4 q = uInvVP * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);",
            "  vec3 dir = normalize(q.xyz / q.w - uEye);",
            "  // the bow hangs in the rain in front of the sky and of distant terrain, never in front of near things",
            "  float d = texture(uDepth, vUv).r, dist = 1.0e9;",
            "  if (d < 0.99999) {",
            "    vec4 p = uInvVP * vec4(vUv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);",
            "    dist = length(p.xyz / p.w - uEye);",
            "  } else if (uFarRange.x > 0.0) {",
            "    float f = texture(uFarDepth, vUv).r;",
            "    if (f < 1.0) { float z = f * 2.0 - 1.0;",
            "      dist = 2.0 * uFarRange.x * uFarRange.y / (uFarRange.y + uFarRange.x - z * (uFarRange.y - uFarRange.x)) / max(dot(dir, uForward), 1.0e-3); }",
            "  }",
            "  bool sky = dist > 1.0e8;",
            "  bool fog = uKind > 1.5;",
            "  float behind = sky ? 1.0 : (fog ? 0.9 * smoothstep(10.0, 40.0, dist) : 0.85 * smoothstep(110.0, 320.0, dist));",
            "  if (behind <= 0.0) discard;",
            "  float ang = degrees(acos(clamp(dot(dir, -normalize(uSun)), -1.0, 1.0)));",
            "  vec3 c = vec3(0.0);",
            "  if (fog) {",
            "    // one broad white bow, red on the outside, blue on the inside, a faint second ring within",
            "    float p = (ang - 34.0) / 6.5;",
            "    float main_ = exp(-pow((p - 0.5) / 0.42, 2.0));",
            "    vec3 tint = mix(vec3(0.75, 0.82, 1.0), vec3(1.0, 0.72, 0.6), smoothstep(0.2, 0.85, p));",
            "    c = mix(vec3(1.0), tint, 0.35) * main_ * 0.9;",
            "    c += vec3(0.9, 0.9, 1.0) * 0.18 * exp(-pow((ang - 29.0) / 1.6, 2.0));",
            "  } else {",
            "    c += bow(ang, 40.6, 42.4, 3.0);",
            "    // supernumeraries: two narrowing fringes just inside the primary, greenish and pink",
            "    c += vec3(0.55, 1.0, 0.6) * 0.22 * exp(-pow((ang - 39.6) / 0.35, 2.0));",
            "    c += vec3(1.0, 0.6, 0.85) * 0.12 * exp(-pow((ang - 38.9) / 0.3, 2.0));",
            "    // the secondary: reversed, broader, under half as bright",
            "    vec3 sec = bow(53.5 - ang + 40.6, 40.6, 43.7, 1.5);",
            "    c += sec * 0.4;",
            "    // the sky inside the primary is brighter (all the light from each drop comes out within its bow)",
            "    c += vec3(0.06) * smoothstep(25.0, 40.0, ang) * (1.0 - smoothstep(40.6, 41.2, ang));",
            "    if (uKind > 0.5) c = mix(vec3(dot(c, vec3(0.3, 0.45, 0.25))), c, 0.2) * 1.3;   // a moonbow: nearly white",
            "  }",
            "  if (sky) c *= smoothstep(-0.03, 0.04, dir.y);              // fades into the horizon haze",
            "  vec3 outC = max(c * uSunColor * 0.42 * uAmount * behind, vec3(0.0));",
            "  if (any(isnan(outC)) || any(isinf(outC))) discard;",
            "  fragColor = vec4(min(outC, vec3(6.0e4)), 0.0);",
            "}");

    /**
     * Keeps only upward-facing, non-sky surfaces beyond uNear, then sets aside the material codes
     * and moving objects the albedo alpha and motion target mark. The noise detail fades with the
     * world metres per pixel. Example: 0.5 m/pixel gives l1 = smoothstep(2, 6, 5) ≈ 0.84 and l2 =
     * l3 = 0. The threshold rises with cover. Example: cover 0.5, an upward normal and no depth
     * give 0.675 − 0.15 + 0.06 = 0.585 against noise that varies around 0.5. Sheltered squares
     * show only blown-in snow. Footprints thin the snow and shade it, and a rim lights up along a
     * fixed direction.
     */
    static final String COVER_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv;",
            "uniform sampler2D uDepth, uColor, uNormal, uAlbedo, uExposure, uMotion;",
            "uniform mat4 uInvVP;",
            "uniform vec3 uEye;",
            "uniform vec2 uOrigin, uGrid;",
            "uniform float uFloor, uGround, uCover, uNear, uHasMotion;",
            "uniform float uLiftSlack;                                  // 3.11: how far the terrain's relief raises the street nearby",
            "uniform sampler2D uTrack;                                    // 3.8: footprints (FootprintDraw)",
            "uniform vec4 uTrackWin;                                      // window origin (world), 1 / its size, snow fallen now",
            "uniform vec2 uTrackOn;                                       // on, snow to fill a print",
            "uniform sampler2D uDriftMap;                                 // 3.12: per square and side: 1 wall (drift), 0.5 opening (blown in)",
            "uniform vec3 uDriftWin;                                      // its window origin (world squares), on",
            "uniform vec4 uSnow;                                          // 3.12: depth 0..1, melting 0..1, drift reach (squares), cars carry their own",
            "uniform vec2 uWindW;                                         // 3.12: the wind (world, 0..1)",
            "uniform float uCoverFloor;                                   // 3.14: the game's own snow on the ground",
            "uniform sampler2D uTWGround;                                 // 3.14: the ground's state around you (GroundGrid)",
            "uniform vec4 uTWGroundWin;                                   // its corner (world squares), 1 / span, on",
            "vec4 uTWGroundAt(vec2 world) { vec4 g = texture(uTWGround, (world - uTWGroundWin.xy) * uTWGroundWin.z); return vec4(g.r * 4.0, g.g * 3.0, g.b, g.a); }",
            "out vec4 fragColor;",
            "float h21(vec2 p) { vec3 q = fract(vec3(p.xyx) * 0.1031); q += dot(q, q.yzx + 33.33); return fract((q.x + q.y) * q.z); }",
            "float vnoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(h21(i), h21(i + vec2(1, 0)), f.x), mix(h21(i + vec2(0, 1)), h21(i + vec2(1, 1)), f.x), f.y); }",
            "void main() {",
            "  float d = texture(uDepth, vUv).r;",
            "  if (d >= 0.99999) discard;",
            "  vec4 q = uInvVP * vec4(vUv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);",
            "  vec3 p = q.xyz / q.w;",
            "  float dist = length(p - uEye);",
            "  if (dist < uNear) discard;                                 // not on your own arms, nor inside your car",
            "  vec3 n = texture(uNormal, vUv).xyz;",
            "  float nl = length(n);",
            "  if (nl < 0.1) discard;",
            "  float up = smoothstep(0.45, 0.85, n.y / nl);",
            "  if (up <= 0.0) discard;",
            "  vec4 alb = texture(uAlbedo, vUv);",
            "  if (alb.a > 0.125 && alb.a < 0.375) discard;              // self-lit (signs, screens)",
            "  if (abs(alb.a - 0.75) < 0.02) discard;                    // water: rivers and lakes stay open (car paint, 160/255, takes snow)",
            "  if (uSnow.w > 0.5 && abs(alb.a - 160.0 / 255.0) < 0.02) discard;   // 3.12: each car carries its own snow (VehicleGlass)",
            "  if (uHasMotion > 0.5 && texture(uMotion, vUv).a > 0.5) discard;   // animated characters and moving cars",
            "  vec2 w = -(p.xz + uOrigin);",
            "  // 3.14: the snow lying here (the ground map), else the snow where you stand",
            "  float cover = uCover, deep = uSnow.x;",
            "  if (uTWGroundWin.w > 0.5) {",
            "    float amount = uTWGroundAt(w).r;",
            "    cover = max(min(1.0, amount), uCoverFloor);",
            "    deep = max(cover * 0.25, amount * 0.25);",
            "  }",
            "  if (cover <= 0.003) discard;",
            "  float open = 1.0;",
            "  if (p.y < uFloor - 0.3) {",
            "    open = p.y - uGround < 0.3 + uLiftSlack ? 1.0 : 0.0;     // seen from upstairs: the street yes, lower rooms no",
            "  } else if (p.y - uFloor < 2.7) {",
            "    vec2 c = floor(w - uGrid);",
            "    if (c.x >= 0.0 && c.y >= 0.0 && c.x <= 63.0 && c.y <= 63.0) {",
            "      float e = texelFetch(uExposure, ivec2(c), 0).r;",
            "      open = e > 0.9 ? 1.0 : 0.0;",
            "    }",
            "  }",
            "  // 3.12: drifts against walls and fences (wider on the side away from the wind), snow blown in at open",
            "  // doors and under porches (further with the wind behind it); ground level only, from SnowDrifts",
            "  float bank = 0.0, blown = 0.0;",
            "  if (uDriftWin.z > 0.5 && p.y - uGround < 0.3 + uLiftSlack) {",
            "    vec2 dc = w - uDriftWin.xy;",
            "    vec2 ci = floor(dc);",
            "    if (ci.x >= 0.0 && ci.y >= 0.0 && ci.x <= 63.0 && ci.y <= 63.0) {",
            "      vec4 e = texelFetch(uDriftMap, ivec2(ci), 0);",
            "      vec2 f = dc - ci;",
            "      vec4 dist = vec4(f.x, 1.0 - f.x, f.y, 1.0 - f.y);           // to the west, east, north, south side",
            "      vec4 lee = clamp(vec4(uWindW.x, -uWindW.x, uWindW.y, -uWindW.y), 0.0, 1.0);   // wind blowing away from that side",
            "      vec4 wall = step(0.9, e), gap = step(0.3, e) * (1.0 - wall);",
            "      float wob = 0.75 + 0.5 * vnoise(w * 1.3 + 7.1);              // banks are not ruler-straight",
            "      vec4 bk = wall * (1.0 - smoothstep(vec4(0.0), uSnow.z * (0.6 + 0.6 * lee) * wob, dist));",
            "      vec4 bl = gap * (1.0 - smoothstep(vec4(0.0), (0.3 + 0.5 * deep + 0.4 * lee) * wob, dist));",
            "      bank = max(max(bk.x, bk.y), max(bk.z, bk.w));",
            "      blown = max(max(bl.x, bl.y), max(bl.z, bl.w));",
            "    }",
            "  }",
            "  bool sheltered = open <= 0.0;",
            "  if (sheltered && blown <= 0.0) discard;",
            "  if (!sheltered) blown = 0.0;",
            "  // patches at three sizes; each fades to its average once smaller than a few pixels (no shimmer far off)",
            "  float foot = max(length(fwidth(w)), 1.0e-4);",
            "  float l1 = smoothstep(2.0, 6.0, 2.5 / foot), l2 = smoothstep(2.0, 6.0, 0.6 / foot), l3 = smoothstep(2.0, 6.0, 0.15 / foot);",
            "  float nz = 0.5 * mix(0.5, vnoise(w * 0.4), l1) + 0.32 * mix(0.5, vnoise(w * 1.7 + 5.2), l2) + 0.18 * mix(0.5, vnoise(w * 6.5 + 1.3), l3);",
            "  float thr = cover * 1.35 - 0.15 + 0.12 * (up - 0.5) + deep * 0.9;   // 3.12: deep snow closes every gap",
            "  float edge = 0.1 + 0.2 * (1.0 - l2);                        // softer where the detail is averaged away",
            "  float cov = smoothstep(nz - edge, nz + edge, thr);",
            "  if (sheltered) cov = smoothstep(nz - edge, nz + edge, blown * (0.4 + 0.9 * cover));",
            "  cov = max(cov, smoothstep(0.1, 0.45, bank * (0.6 + cover)) * smoothstep(0.08, 0.3, cover));",
            "  // 3.19.2: foliage (Viewpoint's material 1) holds snow only in clumps on the leaves facing straight up, so a",
            "  // bush stays a dark shape against the white ground (painted over at 70 %, bushes vanished in the snow and",
            "  // drivers ran into them)",
            "  if (alb.a > 0.875) cov *= 0.45 * smoothstep(0.8, 0.97, n.y / nl) * smoothstep(0.35, 0.65, vnoise(w * 9.0 + 3.3));",
            "  float a = cov * up * 0.94;",
            "  // footprints: trodden snow is thinner (the ground shows through a thin cover) and sits in shade, with",
            "  // the rim of the print catching the light; new snow fills a print as it falls",
            "  float print = 0.0, rim = 0.0;",
            "  if (uTrackOn.x > 0.5 && p.y - uGround < 0.3 + uLiftSlack && dist < 22.0) {",
            "    vec2 tuv = (w - uTrackWin.xy) * uTrackWin.z;",
            "    if (tuv.x > 0.0 && tuv.y > 0.0 && tuv.x < 1.0 && tuv.y < 1.0) {",
            "      float r = texture(uTrack, tuv).r;",
            "      // when the print was made: the newest of the four texels around (filtering it would blend the print's",
            "      // time with the empty snow's beside it and cut its soft edge off)",
            "      ivec2 ts = textureSize(uTrack, 0);",
            "      ivec2 tc = clamp(ivec2(floor(tuv * vec2(ts) - 0.5)), ivec2(0), ts - 2);",
            "      float g = max(max(texelFetch(uTrack, tc, 0).g, texelFetch(uTrack, tc + ivec2(1, 0), 0).g),",
            "                    max(texelFetch(uTrack, tc + ivec2(0, 1), 0).g, texelFetch(uTrack, tc + ivec2(1, 1), 0).g));",
            "      float fresh = 1.0 - smoothstep(0.0, uTrackOn.y, uTrackWin.w - g);",
            "      float near = 1.0 - smoothstep(15.0, 22.0, dist);",
            "      print = r * fresh * near;",
            "      if (print > 0.0) {",
            "        float e = 1.5 / 2048.0;",
            "        float gx = texture(uTrack, tuv + vec2(e, 0.0)).r - texture(uTrack, tuv - vec2(e, 0.0)).r;",
            "        float gy = texture(uTrack, tuv + vec2(0.0, e)).r - texture(uTrack, tuv - vec2(0.0, e)).r;",
            "        rim = clamp(dot(vec2(gx, gy), normalize(vec2(0.6, 0.8))), 0.0, 1.0) * fresh * near;",
            "      }",
            "    }",
            "  }",
            "  a *= 1.0 - print * mix(0.85, 0.3, smoothstep(0.35, 0.9, cover)) * mix(1.0, 0.7, deep);",
            "  if (a < 0.004) discard;",
            "  vec3 light = min(texture(uColor, vUv).rgb / max(alb.rgb, vec3(0.08)), vec3(8.0));",
            "  float l = dot(light, vec3(0.2126, 0.7152, 0.0722));",
            "  light = mix(vec3(l), light, 0.6);                          // the snow's own white, not the ground's colour",
            "  float sparkle = step(0.9985, h21(floor(w * 30.0))) * 0.3 * (1.0 - smoothstep(3.0, 7.0, dist));   // 3.8: fewer, fainter",
            "  vec3 snow = vec3(0.83, 0.86, 0.91) * light * (1.0 + sparkle * (1.0 - print));",
            "  snow *= mix(1.0, 0.82, uSnow.y) * (1.0 + 0.08 * bank);         // 3.12: melting snow greyer; banks catch the light",
            "  snow *= mix(vec3(1.0), vec3(0.70, 0.75, 0.85), print) * (1.0 + 0.35 * rim);   // shaded, a cool tint, a lit rim",
            "  fragColor = vec4(snow * a, a);",
            "}");

    /**
     * Applies only to ground within 60 m with near-vertical normals, and leaves snowy ground-map
     * points (g.r > 0.3) to the cover pass. Water pools against walls outside and rain blows in at
     * openings under shelter; the two are exclusive. Tracks are squeezed out while the ground is
     * wet and carried on soles while it dries; a negative age, as in shelters, counts as never
     * ageing. The largest of the four effects decides whether a pixel is drawn at all, and each
     * then darkens or brightens the copied colour by its own weight.
     */
    static final String WATER_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv;",
            "uniform sampler2D uDepth, uColor, uNormal, uAlbedo, uExposure, uMotion, uTrack, uDriftMap;",
            "uniform mat4 uInvVP;",
            "uniform vec3 uEye, uSky, uZenith;",
            "uniform vec2 uOrigin, uGrid;",
            "uniform float uFloor, uGround, uNear, uHasMotion, uLiftSlack;",
            "uniform vec4 uTrackWin;                                      // window origin (world), 1 / its size, on",
            "uniform vec2 uTrackNow;                                      // rain fallen, time now (relative to the map's epochs)",
            "uniform vec3 uDriftWin;                                      // its window origin (world squares), on",
            "uniform vec4 uWater;                                         // ground wetness, puddles, depth, rain",
            "uniform vec2 uWindW;                                         // the wind (world, 0..1)",
            "uniform sampler2D uTWGround;                                 // 3.14: the ground's state around you (GroundGrid)",
            "uniform vec4 uTWGroundWin;                                   // its corner (world squares), 1 / span, on",
            "vec4 uTWGroundAt(vec2 world) { vec4 g = texture(uTWGround, (world - uTWGroundWin.xy) * uTWGroundWin.z); return vec4(g.r * 4.0, g.g * 3.0, g.b, g.a); }",
            "out vec4 fragColor;",
            "float h21(vec2 p) { vec3 q = fract(vec3(p.xyx) * 0.1031); q += dot(q, q.yzx + 33.33); return fract((q.x + q.y) * q.z); }",
            "float vnoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(h21(i), h21(i + vec2(1, 0)), f.x), mix(h21(i + vec2(0, 1)), h21(i + vec2(1, 1)), f.x), f.y); }",
            "void main() {",
            "  float d = texture(uDepth, vUv).r;",
            "  if (d >= 0.99999) discard;",
            "  vec4 q = uInvVP * vec4(vUv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);",
            "  vec3 p = q.xyz / q.w;",
            "  float dist = length(p - uEye);",
            "  if (dist < uNear || dist > 60.0) discard;",
            "  if (p.y - uGround > 0.3 + uLiftSlack) discard;            // the ground only",
            "  vec3 n = texture(uNormal, vUv).xyz;",
            "  float nl = length(n);",
            "  if (nl < 0.1 || n.y / nl < 0.85) discard;",
            "  vec4 alb = texture(uAlbedo, vUv);",
            "  if (alb.a > 0.125 && alb.a < 0.375) discard;              // self-lit",
            "  if (abs(alb.a - 0.75) < 0.02 || alb.a > 0.875) discard;   // water itself, foliage",
            "  if (uHasMotion > 0.5 && texture(uMotion, vUv).a > 0.5) discard;",
            "  vec2 w = -(p.xz + uOrigin);",
            "  // 3.14: the water and wetness here (the ground map), else where you stand; snow lying here: the cover pass",
            "  vec4 wat = uWater;",
            "  if (uTWGroundWin.w > 0.5) {",
            "    vec4 g = uTWGroundAt(w);",
            "    if (g.r > 0.3) discard;",
            "    wat.x = g.b; wat.y = g.g < 0.02 ? 0.0 : smoothstep(0.02, 1.8, g.g); wat.z = g.g / 3.0;",
            "  }",
            "  bool sheltered = false;",
            "  if (p.y >= uFloor - 0.3 && p.y - uFloor < 2.7) {",
            "    vec2 c = floor(w - uGrid);",
            "    if (c.x >= 0.0 && c.y >= 0.0 && c.x <= 63.0 && c.y <= 63.0) sheltered = texelFetch(uExposure, ivec2(c), 0).r < 0.9;",
            "  }",
            "  float wetNow = max(wat.x, wat.y);",
            "  // pooling at walls, rain blown in at doors",
            "  float pool = 0.0, inflow = 0.0;",
            "  if (uDriftWin.z > 0.5) {",
            "    vec2 dc = w - uDriftWin.xy, ci = floor(dc);",
            "    if (ci.x >= 0.0 && ci.y >= 0.0 && ci.x <= 63.0 && ci.y <= 63.0) {",
            "      vec4 e = texelFetch(uDriftMap, ivec2(ci), 0);",
            "      vec2 f = dc - ci;",
            "      vec4 sd = vec4(f.x, 1.0 - f.x, f.y, 1.0 - f.y);",
            "      vec4 wall = step(0.9, e), gap = step(0.3, e) * (1.0 - wall);",
            "      float wob = 0.6 + 0.8 * vnoise(w * 1.1 + 3.3);",
            "      vec4 pk = wall * (1.0 - smoothstep(0.0, (0.12 + 0.5 * wat.z) * wob, sd));",
            "      vec4 lee = clamp(vec4(uWindW.x, -uWindW.x, uWindW.y, -uWindW.y), 0.0, 1.0);    // wind blowing in through that side",
            "      vec4 ik = gap * (1.0 - smoothstep(vec4(0.0), (0.2 + 0.4 * wat.w + 0.4 * lee) * wob, sd));",
            "      pool = max(max(pk.x, pk.y), max(pk.z, pk.w)) * smoothstep(0.05, 0.5, wat.y);",
            "      inflow = max(max(ik.x, ik.y), max(ik.z, ik.w)) * smoothstep(0.1, 0.6, max(wat.w * 1.5, wat.x * 0.6));",
            "    }",
            "  }",
            "  if (sheltered) pool = 0.0; else inflow = 0.0;",
            "  // tracks",
            "  float squeezed = 0.0, carried = 0.0;",
            "  if (uTrackWin.w > 0.5 && dist < 22.0 && !sheltered) {",
            "    vec2 tuv = (w - uTrackWin.xy) * uTrackWin.z;",
            "    if (tuv.x > 0.0 && tuv.y > 0.0 && tuv.x < 1.0 && tuv.y < 1.0) {",
            "      float r = texture(uTrack, tuv).r;",
            "      if (r > 0.01) {",
            "        ivec2 ts = textureSize(uTrack, 0);",
            "        ivec2 tc = clamp(ivec2(floor(tuv * vec2(ts) - 0.5)), ivec2(0), ts - 2);",
            "        vec4 a0 = texelFetch(uTrack, tc, 0), a1 = texelFetch(uTrack, tc + ivec2(1, 0), 0),",
            "             a2 = texelFetch(uTrack, tc + ivec2(0, 1), 0), a3 = texelFetch(uTrack, tc + ivec2(1, 1), 0);",
            "        vec2 st = max(max(a0.ba, a1.ba), max(a2.ba, a3.ba));         // rain fallen, time when made",
            "        float rewet = 1.0 - smoothstep(0.0, 20.0, uTrackNow.x - st.x);   // Footprints.FILL_WATER of rain wets it over",
            "        float age = uTrackNow.y - st.y;",
            "        float near = 1.0 - smoothstep(15.0, 22.0, dist);",
            "        float closes = age < 0.0 ? 1.0 : 1.0 - smoothstep(4.0, mix(90.0, 25.0, wat.w), age);   // shelters never age",
            "        squeezed = r * rewet * closes * smoothstep(0.35, 0.7, wetNow) * near;",
            "        carried = r * (age < 0.0 ? 0.0 : 1.0 - smoothstep(20.0, 150.0, age)) * (1.0 - smoothstep(0.25, 0.5, wetNow))",
            "            * smoothstep(0.0, 0.05, wat.x) * near;",
            "      }",
            "    }",
            "  }",
            "  float amount = max(max(pool, inflow), max(squeezed, carried));",
            "  if (amount < 0.004) discard;",
            "  vec3 c = texture(uColor, vUv).rgb;",
            "  vec3 view = normalize(uEye - p);",
            "  float fres = pow(1.0 - max(view.y, 0.0), 3.0);",
            "  vec3 sky = mix(uSky, uZenith, 0.35);",
            "  vec3 pooled = c * 0.55 + sky * mix(0.08, 0.6, fres);       // standing water: darker, the sky in it",
            "  vec3 wetFloor = c * 0.62 + sky * mix(0.03, 0.25, fres);      // a wet floor inside the door",
            "  vec3 t = c;",
            "  t = mix(t, pooled, pool);",
            "  t = mix(t, wetFloor, inflow);",
            "  t = mix(t, c * 1.28, squeezed);                             // the water pushed out of the track",
            "  t = mix(t, c * 0.68, carried);                              // wet soles on drying ground",
            "  fragColor = vec4(t, 1.0);                                   // t already holds each effect at its strength",
            "}");

    // one bolt segment per instance, from aPos to aVel; aPos.w is the width factor
    static final String BOLT_VS = String.join("\n",
            "#version 330 core",
            "in vec4 aPos;   // segment start (render), width factor",
            "in vec4 aVel;   // segment end (render)",
            "uniform mat4 uVP;",
            "uniform vec3 uEye;",
            "uniform float uPixel;",
            "out vec2 vUv; out float vDist; out float vW;",
            "const vec2 C[6] = vec2[6](vec2(-1,0), vec2(1,0), vec2(1,1), vec2(-1,0), vec2(1,1), vec2(-1,1));",
            "void main() {",
            "  vec2 c = C[gl_VertexID];",
            "  vec3 a = aPos.xyz, b = aVel.xyz;",
            "  vec3 p = mix(a, b, c.y);",
            "  vec3 dir = normalize(b - a);",
            "  vec3 side = normalize(cross(dir, uEye - p) + vec3(1e-5));",
            "  float dist = length(uEye - p);",
            "  float w = max(0.6 * aPos.w, dist * uPixel * 1.6 * aPos.w);",
            "  gl_Position = uVP * vec4(p + side * w * c.x, 1.0);",
            "  vUv = c; vDist = gl_Position.w; vW = aPos.w;             // view depth, what the depth buffer holds (3.11)",
            "}");

    /**
     * In BOLT_VS each instance is a quad from the segment's start (c.y 0) to its end (c.y 1),
     * widened sideways to face the eye. Its width is the larger of 0.6 m and 1.6 pixels, both
     * times the width factor, and vDist is the clip w, which is view depth. Here the stored scene
     * depth is linearised with the near and far values written into linearDepth, and a fragment is
     * dropped when the scene is nearer. The brightness peaks sharply at the centre line and is
     * scaled by uBright and the width factor.
     */
    static final String BOLT_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv; in float vDist; in float vW;",
            "uniform sampler2D uDepth;",
            "uniform vec2 uViewport;",
            "uniform float uBright;",
            "out vec4 fragColor;",
            "float linearDepth(float z) { z = z * 2.0 - 1.0; return 2.0 * 0.05 * 400.0 / (400.0 + 0.05 - z * (400.0 - 0.05)); }",
            "void main() {",
            "  float d = texture(uDepth, gl_FragCoord.xy / uViewport).r;",
            "  if (d < 0.99999 && linearDepth(d) < vDist) discard;      // behind something nearer",
            "  float core = 1.0 - abs(vUv.x);",
            "  vec3 c = vec3(0.75, 0.82, 1.0) * (pow(core, 3.0) * 40.0 + core * 6.0) * uBright * (0.4 + 0.6 * vW);",
            "  fragColor = vec4(c, 0.0);",
            "}");

    // window panes: drawn only where the scene lies behind the pane's plane
    static final String GLASS_VS = String.join("\n",
            "#version 330 core",
            "in vec4 aPos;   // render position, u (0..1 along the wall)",
            "in vec4 aVel;   // v (metres up the storey), seed",
            "uniform mat4 uVP;",
            "out vec2 vUv; out float vSeed; out float vW;",
            "void main() {",
            "  gl_Position = uVP * vec4(aPos.xyz, 1.0);",
            "  vUv = vec2(aPos.w, aVel.x); vSeed = aVel.y; vW = gl_Position.w;",
            "}");

    /**
     * GLASS_VS passes the clip w of the pane as vW. A fragment is drawn only where the scene lies
     * more than 0.06 beyond the pane, so frames and walls are not glazed. Two bead layers and the
     * running drops bend the lookup into the colour copy. A drop column shows only when its hash
     * is below uRain × 0.7, falling from 2.6 to −0.6 up the storey. Frost grows from the bottom of
     * the pane up as uFrost rises. The alphas combine as a + fa − a·fa; for example 0.5 and 0.4
     * give 0.7.
     */
    static final String GLASS_FS = String.join("\n",
            "#version 330 core",
            "in vec2 vUv; in float vSeed; in float vW;",
            "uniform sampler2D uDepth, uColor;",
            "uniform vec2 uViewport;",
            "uniform float uRain, uFrost, uWind, uTime;",
            "uniform vec3 uLight;",
            "out vec4 fragColor;",
            "float linearDepth(float z) { z = z * 2.0 - 1.0; return 2.0 * 0.05 * 400.0 / (400.0 + 0.05 - z * (400.0 - 0.05)); }",
            "float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }",
            "float vnoise(vec2 p) { vec2 i = floor(p), f = fract(p); f = f * f * (3.0 - 2.0 * f);",
            "  return mix(mix(hash(i), hash(i + vec2(1, 0)), f.x), mix(hash(i + vec2(0, 1)), hash(i + vec2(1, 1)), f.x), f.y); }",
            "float fbm(vec2 p) { float s = 0.0, a = 0.5; for (int i = 0; i < 4; i++) { s += a * vnoise(p); p = p * 2.07 + 11.3; a *= 0.5; } return s; }",
            "// one layer of beads on a grid: returns (normal.xy, mask)",
            "vec3 beads(vec2 g, float cell, float density, float salt) {",
            "  vec2 q = g / cell; vec2 id = floor(q); vec2 f = fract(q) - 0.5;",
            "  float h = hash(id + salt);",
            "  if (h >= density) return vec3(0.0);",
            "  vec2 o = (vec2(hash(id + salt + 3.1), hash(id + salt + 7.7)) - 0.5) * 0.5;",
            "  float r = 0.16 + 0.22 * hash(id + salt + 1.9);",
            "  vec2 d = (f - o) / r;",
            "  float l = length(d);",
            "  if (l >= 1.0) return vec3(0.0);",
            "  return vec3(d * 0.7, 1.0 - smoothstep(0.75, 1.0, l));",
            "}",
            "// running drops with trails, in narrow columns",
            "vec3 runs(vec2 g, float t) {",
            "  float w = 0.05; float col = floor(g.x / w); float cx = (fract(g.x / w) - 0.5) * w;",
            "  float h = hash(vec2(col, 5.0 + vSeed));",
            "  if (h >= uRain * 0.7) return vec3(0.0);",
            "  float speed = 0.25 + 0.5 * hash(vec2(col, 9.0));",
            "  float y = 2.6 - fract(t * speed * 0.35 + h * 7.0) * 3.2;               // falls from the top of the storey",
            "  float wob = 0.006 * sin(g.y * 40.0 + col);",
            "  vec2 d = vec2(cx - wob, g.y - y);",
            "  float head = 1.0 - smoothstep(0.006, 0.012, length(d * vec2(1.0, 0.7)));",
            "  float trail = (1.0 - smoothstep(0.0015, 0.004, abs(cx - wob))) * step(y, g.y) * (1.0 - smoothstep(0.0, 0.5, g.y - y)) * 0.6;",
            "  return vec3(d.x * 60.0, d.y * 20.0, max(head, trail));",
            "}",
            "void main() {",
            "  vec2 suv = gl_FragCoord.xy / uViewport;",
            "  float scene = linearDepth(texture(uDepth, suv).r);",
            "  if (scene < vW + 0.06) discard;                         // wall, frame or curtain at the plane: not glass",
            "  vec2 g = vUv * vec2(1.0, 1.0);",
            "  g.x += g.y * 0.15 * uWind;                              // wind leans the rain on the glass",
            "  vec3 b1 = beads(g, 0.03, uRain * 0.75, vSeed), b2 = beads(g + 0.013, 0.017, uRain * 0.6, vSeed + 4.0);",
            "  vec3 rn = runs(g, uTime);",
            "  vec2 n = b1.xy * b1.z + b2.xy * b2.z * 0.7 + rn.xy * rn.z * 0.02;",
            "  float m = clamp(max(max(b1.z, b2.z * 0.8), rn.z), 0.0, 1.0) * clamp(uRain * 2.0, 0.0, 1.0);",
            "  vec3 col = texture(uColor, suv - n * 0.012).rgb * 0.92 + uLight * 0.05;",
            "  vec3 outc = col * m;",
            "  float a = m;",
            "  if (uFrost > 0.001) {",
            "    vec2 tx = 1.0 / uViewport;",
            "    vec3 blur = (texture(uColor, suv + vec2(3.0, 0.0) * tx).rgb + texture(uColor, suv - vec2(3.0, 0.0) * tx).rgb",
            "               + texture(uColor, suv + vec2(0.0, 3.0) * tx).rgb + texture(uColor, suv - vec2(0.0, 3.0) * tx).rgb) * 0.25;",
            "    float f = fbm(vUv * vec2(9.0, 9.0) + vSeed);",
            "    float grow = smoothstep(1.2 - 0.9 * uFrost, 1.25 - 0.9 * uFrost, f + (1.0 - clamp(vUv.y / 2.4, 0.0, 1.0)) * 0.5);",
            "    float fern = pow(max(0.0, sin((vUv.x + vUv.y) * 160.0 + fbm(vUv * 20.0) * 9.0)), 10.0);",
            "    vec3 frosted = mix(blur, uLight * 1.6 + vec3(0.12, 0.14, 0.16), 0.55) + fern * 0.08;",
            "    float fa = grow * clamp(uFrost * 1.2, 0.0, 0.9);",
            "    outc = outc * (1.0 - fa) + frosted * fa;",
            "    a = a + fa - a * fa;",
            "  }",
            "  if (a <= 0.002) discard;",
            "  fragColor = vec4(outc, a);",
            "}");

}
