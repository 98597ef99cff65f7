package vptw;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;

/**
 * What a held item should light like, keyed by full type string: a colour temperature and a
 * placement mode, with mode AUTO deferring to the engine's own flags.
 */
public final class TLProfiles {

    // mode
    /** Defer hand-vs-weapon-vs-head to the engine's own flags. */
    public static final int MODE_AUTO   = -1;
    /**
     * Classify stores these in the float out[0], so the small ints survive exactly. MODE_AUTO
     * never reaches out; it only marks a table entry.
     */
    public static final int HAND   = 0;
    public static final int WEAPON = 1;
    public static final int HEAD   = 2;
    public static final int BODY   = 3;

    // flicker
    public static final int NONE    = 0;
    /**
     * registerFlicker clamps profiles to 0..3 and parseFlicker knows only these names, so a new
     * profile has to extend both.
     */
    public static final int FIRE    = 1;
    public static final int CANDLE  = 2;
    public static final int LANTERN = 3;

    /** Temperature used as the neutral point when tinting: this temperature yields white. */
    static final float NEUTRAL_KELVIN = 3500f;

    /** One item's spectrum + placement. */
    static final class Item {
        final float kelvin;
        final int mode;
        Item(float kelvin, int mode) { this.kelvin = kelvin; this.mode = mode; }
    }

    private static final Map<String, Item> items = new ConcurrentHashMap<>();
    private static final Map<String, Integer> flicker = new ConcurrentHashMap<>();

    static {
        // Torches and white lights.
        items.put("Base.HandTorch",                  new Item(2900f, MODE_AUTO));
        items.put("Base.Torch",                      new Item(3300f, MODE_AUTO));
        items.put("Base.FlashLight_AngleHead",       new Item(3000f, MODE_AUTO));
        items.put("Base.FlashLight_AngleHead_Army",  new Item(3100f, MODE_AUTO));
        items.put("Base.PenLight",                   new Item(3000f, MODE_AUTO));
        items.put("Base.Flashlight_Crafted",         new Item(2600f, MODE_AUTO));

        // Flicker profiles, matched as substrings of a sprite name.
        flicker.put("campfire",          FIRE);
        flicker.put("fireplace",         FIRE);
        flicker.put("candlelit",         CANDLE);
        flicker.put("lantern_hurricane", LANTERN);
        flicker.put("torch_lit",         FIRE);
    }

    private TLProfiles() {
    }

    // API, so other mods can enrich the table

    /** Temperature in kelvin and placement mode for a held item. */
    public static void registerItem(String fullType, float kelvin, int mode) {
        if (fullType == null || fullType.isEmpty()) {
            return;
        }
        // Kelvin is clamped to 1500..9000, so 12000 stores 9000. Mode is stored as given. A later
        // call for the same type replaces the entry.
        items.put(fullType, new Item(Math.max(1500f, Math.min(9000f, kelvin)), mode));
    }

    /** Flicker profile for a map prop by icon name, so lanterns/campfires dance. */
    public static void registerFlicker(String iconName, int profile) {
        if (iconName == null || iconName.isEmpty()) {
            return;
        }
        // Lowercased because flickerFor matches against a lowercased name. The profile is clamped
        // to 0..3, so 7 stores LANTERN.
        flicker.put(iconName.toLowerCase(Locale.ROOT), Math.max(0, Math.min(3, profile)));
    }

    /** Parses a flicker profile token; 0 when not recognised. */
    public static int parseFlicker(String profile) {
        if (profile == null) {
            return NONE;
        }
        switch (profile.trim().toLowerCase(Locale.ROOT)) {
            case "fire":   return FIRE;
            case "candle": return CANDLE;
            case "lantern": return LANTERN;
            default:       return NONE;
        }
    }

    /** Flicker profile for a floor lamp by sprite name; substring fallback; 0 if none. */
    static int flickerFor(String name) {
        if (name == null) {
            return NONE;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // ConcurrentHashMap iteration order is unspecified, so when a name contains two registered
        // keys, which profile comes back is not fixed.
        for (Map.Entry<String, Integer> e : flicker.entrySet()) {
            if (lower.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return NONE;
    }

    /** Parses a mode token; -1 for {@code auto} and the unrecognised. */
    public static int parseMode(String token) {
        if (token == null) {
            return MODE_AUTO;
        }
        switch (token.trim().toLowerCase(Locale.ROOT)) {
            case "hand":   return HAND;
            case "weapon": return WEAPON;
            case "head":   return HEAD;
            case "body":   return BODY;
            default:       return MODE_AUTO;
        }
    }

    // per-frame classification

    /**
     * What the viewmodel should draw for this item. {@code out} is {mode, kelvin, seed}.
     *
     * @param item   the held item
     * @param out    written in place, so the engine side allocates nothing
     */
    static void classify(InventoryItem item, float[] out) {
        int mode;
        float kelvin;

        if (item instanceof HandWeapon) {
            HandWeapon weapon = (HandWeapon) item;
            if (weapon.getActiveLight() != null) {
                // A light mounted on the weapon.
                mode = WEAPON;
                kelvin = 3600f;
                // The light's own type picks the kelvin, and 3600 stays when it has no entry. The
                // held weapon's own entry below can still override it.
                TLProfiles.Item style = items.get(weapon.getActiveLight().getFullType());
                if (style != null) {
                    kelvin = style.kelvin;
                }
            } else {
                mode = HAND;
                kelvin = 3300f;
            }
        } else if (item.getAttachedSlot() >= 0 || item.getAttachedSlotType() != null) {
            // Attached: head-like slots read as head, anything else as body.
            mode = HEAD;
            // A null slot type concatenates as the text "null". Matching is by substring, so any
            // slot or model name containing head, hat or helmet reads as HEAD.
            String place = (item.getAttachedSlotType() + " " + item.getAttachedToModel())
                    .toLowerCase(Locale.ROOT);
            if (!place.contains("head") && !place.contains("hat") && !place.contains("helmet")) {
                mode = BODY;
            }
            kelvin = 3300f;
        } else if (item.isWorn()) {
            mode = HEAD;
            kelvin = 3300f;
        } else {
            mode = HAND;
            kelvin = 3300f;
        }

        // Tune within the envelope by brightness and width, from the game's own figures.
        if (mode != WEAPON) {
            float strength = item.getLightStrength();
            float dot = item.getTorchDot();
            kelvin = 3000f
                    + 500f * clamp((strength - 1.2f) / 0.8f)
                    + 200f * clamp((dot - 0.5f) / 0.2f);
        }

        // An explicit entry wins; otherwise the spectrum follows the game's own flags.
        Item style = items.get(item.getFullType());
        if (style != null) {
            kelvin = style.kelvin;
            if (style.mode != MODE_AUTO) {
                mode = style.mode;
            }
        }

        out[0] = mode;
        out[1] = kelvin;
        // Low 16 bits of the type's String hash over 65535, giving 0..1. String.hashCode is fixed
        // by the language, so the seed is stable per type across runs.
        out[2] = ((item.getFullType().hashCode() & 0xFFFF) / 65535f);
    }

    /**
     * Channels end up with a mean of 1, so 3500 K gives 1, 1, 1. No division hits zero because
     * blackBody floors every channel at 1/255.
     */
    static void tint(float kelvin, float[] out) {
        float[] rgb = new float[3];
        float[] neutral = new float[3];
        blackBody(kelvin, rgb);
        blackBody(NEUTRAL_KELVIN, neutral);
        // Ratio to neutral so that exactly 3500K yields white, then normalise by the mean
        // so the tint keeps the overall brightness.
        float r = rgb[0] / neutral[0];
        float g = rgb[1] / neutral[1];
        float b = rgb[2] / neutral[2];
        float mean = (r + g + b) / 3f;
        out[0] = r / mean;
        out[1] = g / mean;
        out[2] = b / mean;
    }

    /** Black-body colour approximation, each channel in 1/255..1. */
    static void blackBody(float kelvin, float[] out) {
        // Input is clamped to 1000..40000 K and scaled to hundreds. At 3500 K: g = 99.47·ln 35 −
        // 161.12 ≈ 192.5 and b = 138.52·ln 25 − 305.04 ≈ 140.8, so the neutral is about (1, 0.755,
        // 0.552).
        double temperature = Math.max(1000.0, Math.min(40000.0, kelvin)) / 100.0;
        double r;
        double g;
        double b;
        // At or below 6600 K red is full, and blue is zero at or below 1900 K.
        if (temperature <= 66.0) {
            r = 255.0;
            g = 99.4708025861 * Math.log(temperature) - 161.1195681661;
            b = temperature <= 19.0 ? 0.0 : 138.5177312231 * Math.log(temperature - 10.0) - 305.0447927307;
        } else {
            r = 329.698727446 * Math.pow(temperature - 60.0, -0.1332047592);
            g = 288.1221695283 * Math.pow(temperature - 60.0, -0.0755148492);
            b = 255.0;
        }
        out[0] = (float) Math.max(1.0, Math.min(255.0, r)) / 255.0f;
        out[1] = (float) Math.max(1.0, Math.min(255.0, g)) / 255.0f;
        out[2] = (float) Math.max(1.0, Math.min(255.0, b)) / 255.0f;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
