package vptw;

import java.util.IdentityHashMap;
import java.util.function.Consumer;

import viewpoint.platform.GlProgram;
import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;

/**
 * The uniforms the shader packs declare. A thin publisher over the host: it walks the
 * {@link GlProgram} registry on the render thread and writes whatever a program declares.
 */
public final class TLShaderApi {

    /** The uniform layout this side of the contract instantiates. */
    public static final int VERSION = 3;

    // The uniform names a pack may declare.
    static final String[] NAMES = {
            "uTLVersion", "uTLActive",
            "uTLAdapt", "uTLPurkinje",
            "uTLOvercast", "uTLNight", "uTLGolden", "uTLWet",
            "uTLFlashTint", "uTLFlashSeed",
            "uTLDebug",
            "uTLPower",
            // Lamp kinds per slot, and lamp origins as vec4s.
            "uTLLampKind", "uTLLampFrom",
            // Always written as zero.
            "uTLFlashCone"
    };

    /** Has-uniform verdicts, keyed by program identity, so a program is asked once. */
    private static final IdentityHashMap<GlProgram, Boolean> declares = new IdentityHashMap<>();

    /** The link generation those verdicts were taken at; a relink forgets them all. */
    private static int links = -1;

    /** Set when the GL layer stops answering; publishing stops for the session. */
    private static boolean failed;

    /** Programs that declare any of the names this tick. */
    public static volatile int programs;

    private static int counting;

    /** Per-program write (host {@link GlProgram#forEach} hook), created once, reused every frame. */
    private static final Consumer<GlProgram> EACH = TLShaderApi::one;

    // The frame's scene, for the lamp uniforms.
    private static SceneData scene;

    /**
     * Pushes the state to every program in the registry that declares one of the names. Runs on
     * the render thread.
     *
     * @param argument the {@link viewpoint.render.FrameContext} of the frame drawing now
     */
    public static void publish(Object argument) {
        // The scene is recorded before the failed check, so it is kept even while publishing is
        // off.
        TLShaderApi.scene = argument instanceof FrameContext ? ((FrameContext) argument).scene : null;
        if (failed || !TLVP.uniformsOk) {
            return;
        }
        try {
            // A relink may change which uniforms a program declares, so forget the verdicts.
            int now = GlProgram.links();
            if (now != links) {
                declares.clear();
                links = now;
            }
            counting = 0;
            GlProgram.forEach(EACH);
            // Assigned once after the walk, so readers never see a partial count.
            programs = counting;
        } catch (Throwable t) {
            // Stop for the session rather than spend the frame budget on failing calls.
            failed = true;
            TLLog.error("shader uniforms (switched off; packs render with a fixed exposure and a neutral flashlight)", t);
        }
    }

    /** Whether the layer has been switched off for this session. */
    public static boolean failed() {
        return failed;
    }

    private static void one(GlProgram program) {
        // Verdicts are keyed by identity, not equals, and last until the next relink.
        // IdentityHashMap is not synchronized, so this runs only on the render thread.
        Boolean has = declares.get(program);
        if (has == null) {
            // One declared name is enough. Each write below still checks its own name.
            boolean any = false;
            for (String name : NAMES) {
                if (program.has(name)) {
                    any = true;
                    break;
                }
            }
            has = any;
            declares.put(program, has);
        }
        if (!has) {
            return;
        }
        counting++;
        // Bound first, because GL uniform calls apply to the program in use.
        program.use();
        boolean on = TLSettings.enabled;
        integer(program, "uTLVersion", VERSION);
        f(program, "uTLActive", on ? 1f : 0f);
        // When disabled, neutral values go out: adapt 1, purkinje 0, power 1, debug 0. The feed
        // values are sent either way.
        f(program, "uTLAdapt", on ? TLMeter.adapt : 1f);
        f(program, "uTLPurkinje", on ? TLMeter.purkinje : 0f);
        f(program, "uTLOvercast", TLFeed.overcast);
        f(program, "uTLNight", TLFeed.night);
        f(program, "uTLGolden", TLFeed.golden);
        f(program, "uTLWet", TLFeed.wet);
        if (program.has("uTLFlashTint")) {
            // The tint stays white unless the master switch, colour temperatures and a light are
            // all on.
            if (on && TLSettings.colourTemperatures && TLFeed.hasLight) {
                program.set("uTLFlashTint", TLFeed.tintR, TLFeed.tintG, TLFeed.tintB);
            } else {
                program.set("uTLFlashTint", 1f, 1f, 1f);
            }
        }
        f(program, "uTLFlashSeed", TLFeed.seed);
        integer(program, "uTLDebug", on ? TLSettings.debugView : 0);
        f(program, "uTLPower", on ? TLFlicker.power : 1f);
        // When disabled, the lamp arrays are uploaded as zeros.
        TLReal.upload(program, on ? scene : null);
    }

    private static void f(GlProgram program, String name, float value) {
        if (program.has(name)) {
            // NaN or infinity is sent as 0, so a non-finite adapt becomes 0 rather than the
            // neutral 1.
            program.set(name, Float.isNaN(value) || Float.isInfinite(value) ? 0f : value);
        }
    }

    private static void integer(GlProgram program, String name, int value) {
        if (program.has(name)) {
            program.setInt(name, value);
        }
    }

    private TLShaderApi() {
    }
}
