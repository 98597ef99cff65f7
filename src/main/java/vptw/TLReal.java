package vptw;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.BufferUtils;

import viewpoint.core.Frame;
import viewpoint.platform.GlProgram;
import viewpoint.platform.ShaderPacks;
import viewpoint.render.SceneData;

import zombie.characters.IsoGameCharacter;
import zombie.vehicles.VehiclePart;

/**
 * The realistic-lights side of the shader pack: per-scene lamp data uploaded as extra uniforms,
 * the pack's realistic-lights option, and the car headlight boost.
 */
public final class TLReal {

    // Lamp kinds.
    static final int KIND_UNKNOWN  = 0;
    static final int KIND_FLAME    = 1;
    static final int KIND_ROOM     = 2;
    static final int KIND_ELECTRIC = 3;

    /**
     * Per-scene array layout: words 0..47 are lamp kinds, 50..53 the hand lamp and 54..57 the head
     * lamp (x, y, z, on flag), and 58..249 the lamp origins as 48 vec4s. 58 + 192 = 250 = EXTRA.
     */
    static final int HAND = 50;

    static final int HEAD = 54;

    static final int FROM = 58;

    /** Add-on buffer length, in floats. */
    private static final int EXTRA = 250;

    /**
     * 192 floats hold 48 vec4 origins, one per kind slot.
     */
    private static final FloatBuffer from = BufferUtils.createFloatBuffer(192);

    /**
     * The add-on buffers, one per scene, keyed by the scene. The cache is bounded: it is cleared
     * when it grows past 16 entries.
     */
    private static final ConcurrentHashMap<SceneData, float[]> extras = new ConcurrentHashMap<>();

    /**
     * Upload shares this buffer and the one above, so upload must not run concurrently with
     * itself.
     */
    private static final FloatBuffer kinds = BufferUtils.createFloatBuffer(48);
    private static Object seenActive;
    private static float real;
    static volatile boolean gameDay;
    static volatile float twilight;
    private static Field definesField;
    private static boolean reflectFailed;

    /** The extra-float array for this scene, created on first use. */
    static float[] extra(SceneData data) {
        float[] a = extras.get(data);
        if (a == null) {
            // The live scenes are few; the cap only bounds a pack that rebuilds them constantly.
            if (extras.size() > 16) {
                // Clearing drops every scene's array, live ones too. They come back zero-filled on
                // next use, so kinds, positions and on flags all reset. The check is size > 16, so
                // the map holds up to 17 entries before clearing.
                extras.clear();
            }
            a = new float[EXTRA];
            extras.put(data, a);
        }
        return a;
    }

    /** Clears the hand and head lamps' on flags for this scene. */
    static void begin(SceneData data) {
        float[] a = extra(data);
        // Only the on flags are reset. Positions and kinds keep the last frame's values until
        // rewritten.
        a[HAND + 3] = 0f;
        a[HEAD + 3] = 0f;
    }

    /**
     * A lamp's position: word 3 is its on flag. False when the scene has no data or the lamp
     * is off.
     *
     * @param out x, y, z written here
     */
    static boolean position(SceneData data, int index, float[] out) {
        float[] a = data == null ? null : extras.get(data);
        // The on flag counts as set at 0.5 or above.
        if (a == null || a[index + 3] < 0.5f) {
            return false;
        }
        out[0] = a[index];
        out[1] = a[index + 1];
        out[2] = a[index + 2];
        return true;
    }

    /** A lamp's kind; {@code KIND_UNKNOWN} if the scene has no data or the slot is out of range. */
    static int kind(SceneData data, int slot) {
        float[] a = data == null ? null : extras.get(data);
        // The 0..47 bound matches the kind block; higher words hold lamp positions.
        return a == null || slot < 0 || slot >= 48 ? KIND_UNKNOWN : (int) a[slot];
    }

    /**
     * The drawn pack's realistic-lights amount, re-read only when the drawn pack changes;
     * 0 when no pack is drawn or anything fails.
     */
    static float amount() {
        try {
            ShaderPacks.Active active = ShaderPacks.drawn();
            if (active == null) {
                seenActive = null;
                real = 0.0f;
                return 0.0f;
            }
            // Compared by identity, so the defines are re-read whenever the host hands out a new
            // Active object, even for the same pack.
            if (active != seenActive) {
                String previous = packId(seenActive);
                String current = packId(active);
                seenActive = active;
                // Carries the previous pack's id only when switching into trueweathers from a
                // different, known pack. The first pack seen has previous null and does not
                // trigger it.
                if ("trueweathers".equals(current) && previous != null && !previous.equals(current)) {
                    PackFollow.carry(previous);
                }
                String text = defines(active);
                real = parse(text);
                gameDay = option(text, "OPTION_GAME_DAY") > 0.5f;
                // Unlike the 0..1 options, twilight may reach 2. A missing define reads as 0.
                twilight = Math.max(0.0f, Math.min(2.0f, value(text, "OPTION_TWILIGHT", 0.0f)));
                announce(active, real);
            }
            return real;
        } catch (Throwable t) {
            return 0.0f;
        }
    }

    private static String lastAnnounced = "";
    static final float HEADLIGHTS = 1.8f;
    static final float HEAD_BRIGHTNESS = 4.0f;
    static final float HEAD_REACH = 2.0f;

    static String packId(Object active) {
        try {
            return active == null ? null : ((ShaderPacks.Active) active).pack.id;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Logs the realistic-lights state once per change of message. */
    static void announce(Object active, float amount) {
        String id = "?";
        try {
            id = ((ShaderPacks.Active) active).pack.id;
        } catch (Throwable t) {
            // keep "?"
        }
        // The amount is printed with two decimals, so changes below that resolution log nothing
        // new.
        String message = "trueweathers".equals(id)
                ? String.format(Locale.ROOT,
                "realistic lights %s (True Weathers & Lighting pack, Realistic lights %.2f)", amount > 0.01f ? "on" : "off",
                Float.valueOf(amount))
                : "realistic lights off: Viewpoint is drawing its '" + id
                + "' shader pack, not True Weathers & Lighting. The realistic lamps, wet walls and leaf glow are drawn by that pack; if you picked it and it is not used, a server shader-pack lock (for example Simple Viewpoint Lock's LockShaderPacks) is keeping built-in packs only. Lamps still light from their heads.";
        if (!message.equals(lastAnnounced)) {
            lastAnnounced = message;
            TLLog.info(message);
        }
    }

    /** The pack's {@code defines} text, read by reflection; empty once reading has failed. */
    private static String defines(Object active) {
        // One failure disables reading for the session. The field is looked up once, on the class
        // of the first Active seen.
        if (reflectFailed) {
            return "";
        }
        try {
            if (definesField == null) {
                definesField = active.getClass().getDeclaredField("defines");
                definesField.setAccessible(true);
            }
            Object text = definesField.get(active);
            return text instanceof String ? (String) text : "";
        } catch (Throwable t) {
            reflectFailed = true;
            TLLog.warn("realistic lights: the shader pack's options are not readable (" + t
                    + "); the flashlight keeps the game's own light");
            return "";
        }
    }

    static float parse(String text) {
        return option(text, "OPTION_REAL_LIGHTS");
    }

    /** A {@code #define} value as a number ({@code true} 1, {@code false} 0); the fallback otherwise. */
    static float value(String text, String name, float fallback) {
        if (text == null) {
            return fallback;
        }
        // Only a space after the name matches here, which also stops a longer name sharing the
        // prefix from matching. The first occurrence wins. The value is not clamped: "#define
        // OPTION_TWILIGHT 1.5" gives 1.5.
        int at = text.indexOf("#define " + name + " ");
        if (at < 0) {
            return fallback;
        }
        int start = at + ("#define ".length() + name.length());
        int end = text.indexOf('\n', start);
        String raw = text.substring(start, end < 0 ? text.length() : end).trim();
        if (raw.equalsIgnoreCase("true")) {
            return 1.0f;
        }
        if (raw.equalsIgnoreCase("false")) {
            return 0.0f;
        }
        try {
            float parsed = Float.parseFloat(raw);
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A {@code #define} option clamped to 0..1; 0 when missing or unreadable. */
    static float option(String text, String name) {
        if (text == null) {
            return 0.0f;
        }
        int at = text.indexOf("#define " + name + " ");
        if (at < 0) {
            // A tab separator is accepted as well.
            at = text.indexOf("#define " + name + "\t");
        }
        if (at < 0) {
            return 0.0f;
        }
        int start = at + "#define ".length();
        int end = text.indexOf('\n', start);
        // The value starts after the name and is clamped to 0..1: "0.7" gives 0.7 and "2" gives 1.
        // Empty, "false", NaN or infinity give 0.
        String raw = text.substring(start + name.length(), end < 0 ? text.length() : end).trim();
        if (raw.equalsIgnoreCase("true")) {
            return 1.0f;
        }
        if (!raw.equalsIgnoreCase("false") && !raw.isEmpty()) {
            try {
                float parsed = Float.parseFloat(raw);
                return Float.isFinite(parsed) ? Math.max(0.0f, Math.min(1.0f, parsed)) : 0.0f;
            } catch (NumberFormatException e) {
                return 0.0f;
            }
        }
        return 0.0f;
    }

    static boolean on() {
        // Uses the same 0.01 threshold announce uses for on/off.
        return TLSettings.enabled && amount() > 0.01f;
    }

    static void frame(SceneData data) {
        // Only makes sure the scene's array exists.
        extra(data);
    }

    /** The factor car headlight spots' colour is scaled by. */
    public static volatile float headBrightness = HEAD_BRIGHTNESS;

    /** The factor a car headlight's reach is scaled by. */
    public static volatile float headReachK = HEAD_REACH;

    /**
     * How many head spots the last {@link #headlights} scaled; -1 when the lamp list was not
     * in the known layout.
     */
    public static volatile int headBoosted;

    private static boolean headWarned;

    static final int SPOT_STRIDE  = 24;
    static final int SPOT_KIND    = 7;
    static final int SPOT_COLOUR  = 8;
    static final int SPOT_HEAD    = 1;

    public static float headReach(Object part, float length) {
        return headReach(headLamp(part), length);
    }

    /** The {@code headLamp} half of {@link #headReach(Object, float)}, on a known-head flag. */
    static float headReach(boolean head, float length) {
        // Non-positive, NaN or infinite lengths pass through unchanged. Otherwise a length of 10
        // with headReachK 2 becomes 20.
        if (!TLSettings.enabled || !head || length <= 0f || !Float.isFinite(length)) {
            return length;
        }
        return length * headReachK;
    }

    /** Whether a part is a car headlight rather than a rear light. */
    public static boolean headLamp(Object part) {
        if (!(part instanceof VehiclePart)) {
            return false;
        }
        String cfg = ((VehiclePart) part).getId();
        // Any part whose id lacks "Rear" (case-sensitive) counts as a head lamp; a null id does
        // not.
        return cfg != null && !cfg.contains("Rear");
    }

    /** Scales the colour of every head spot in the frame's lamp list by {@link #headBrightness}. */
    public static void headlights(Object target) {
        if (!TLSettings.enabled || !(target instanceof Frame)) {
            return;
        }
        SceneData scene = ((Frame) target).scene;
        if (scene == null || scene.spots == null) {
            return;
        }
        float[] lamps = scene.spots.lamps;
        // Also bounded by the array, so a lampCount larger than the array cannot index past it.
        int count = Math.min(scene.spots.lampCount, lamps.length / SPOT_STRIDE);
        // Every slot must carry a known kind (1 or 2) and a finite, non-negative colour before
        // any is scaled; otherwise the list is left as it is.
        for (int index = 0; index < count; index++) {
            int base = index * SPOT_STRIDE;
            float role = lamps[base + SPOT_KIND];
            boolean owned = (role == SPOT_HEAD || role == 2f)
                    && Float.isFinite(lamps[base + SPOT_COLOUR])
                    && lamps[base + SPOT_COLOUR] >= 0f
                    && Float.isFinite(lamps[base + SPOT_COLOUR + 2])
                    && lamps[base + SPOT_COLOUR + 2] >= 0f;
            if (!owned) {
                // One unrecognised slot leaves the whole list untouched. headBoosted is set to -1
                // on every such frame, but the warning is logged once per session.
                headBoosted = -1;
                if (!headWarned) {
                    headWarned = true;
                    TLLog.warn("car headlights: Viewpoint's lamp list is not laid out as this version knows; head lamps are drawn as Viewpoint draws them (not brightened)");
                }
                return;
            }
        }
        float beam = headBrightness;
        int boosted = 0;
        // Kind 2 slots pass the check but are not scaled. Scaling is in place, so running this
        // twice on one frame compounds (4 × 4 = 16).
        for (int index = 0; index < count; index++) {
            int base = index * SPOT_STRIDE;
            if (lamps[base + SPOT_KIND] == SPOT_HEAD) {
                lamps[base + SPOT_COLOUR] *= beam;
                lamps[base + SPOT_COLOUR + 1] *= beam;
                lamps[base + SPOT_COLOUR + 2] *= beam;
                boosted++;
            }
        }
        headBoosted = boosted;
    }

    /** Strengthens a car headlight's torch info while the view is enabled. */
    public static void torch(Object info, Object source) {
        if (!(info instanceof IsoGameCharacter.TorchInfo)) {
            return;
        }
        if (source instanceof VehiclePart) {
            // Also in place: each call multiplies strength by HEADLIGHTS again. VP.viewEnabled
            // must hold too.
            if (TLSettings.enabled && VP.viewEnabled() && headLamp(source)) {
                ((IsoGameCharacter.TorchInfo) info).strength *= HEADLIGHTS;
            }
        }
    }

    /** Writes the scene's lamp kinds and origins to the program; zeros when there is no data. */
    static void upload(GlProgram program, SceneData data) {
        float[] a = data == null ? null : extras.get(data);
        // Each uniform is written only if the program declares it. Without scene data both arrays
        // are uploaded as zeros.
        if (program.has("uTLLampKind")) {
            kinds.clear();
            for (int i = 0; i < 48; i++) {
                kinds.put(a == null ? 0.0f : a[i]);
            }
            kinds.flip();
            program.setFloats("uTLLampKind", kinds);
        }
        if (program.has("uTLLampFrom")) {
            from.clear();
            for (int i = 0; i < 192; i++) {
                // Origins are read from offset FROM, words 58..249.
                from.put(a == null ? 0.0f : a[FROM + i]);
            }
            from.flip();
            program.setVec4s("uTLLampFrom", from);
        }
        if (program.has("uTLFlashCone")) {
            program.set("uTLFlashCone", 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    private TLReal() {
    }
}
