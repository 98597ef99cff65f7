package vptw;

import java.util.ArrayList;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;

/**
 * Per-frame scene feed: smoothed weather and time-of-day values, the held
 * light's profile and the player's movement state.
 */
public final class TLFeed {

    // Weather / time-of-day, eased toward the scene's values.
    public static volatile float overcast;
    public static volatile float night;
    public static volatile float golden;
    public static volatile float wet;
    public static volatile float eyeSky = 1f;
    public static volatile float lightning;
    public static volatile float sunSine;

    // Held light. mode: 0 hand, 1 weapon, 2 head, 3 body.
    public static volatile boolean hasLight;
    public static volatile int mode = 0;
    public static volatile float kelvin = 3500f;
    public static volatile float seed;
    public static volatile float tintR = 1f, tintG = 1f, tintB = 1f;

    // Player state.
    public static volatile float speed;          // smoothed planar speed
    public static volatile float bodyYaw;        // facing, radians
    public static volatile boolean sprinting;
    public static volatile boolean aiming;
    public static volatile boolean inVehicle;

    public static volatile long frames;

    private static boolean failed;
    private static long lastNs;
    private static float lastX = Float.NaN, lastY = Float.NaN;
    private static InventoryItem lastItem;
    private static int itemAge;

    private static final ArrayList<InventoryItem> lightItems
        = new ArrayList<>();

    // Reused out-params, no allocation per frame.
    private static final float[] cls = new float[3];
    private static final float[] rgb = new float[3];

    /** Frame hook; stops for good after the first failure. */
    public static void frame(Object frame, Object world, Object player) {
        // The failed flag is never cleared here, so one exception stops the feed for the rest of
        // the session.
        if (failed || !TLVP.feedOk || !(frame instanceof Frame)) return;
        try { step((Frame) frame, world, player); }
        catch (Throwable t) { failed = true; TLLog.error("scene feed (True Lighting's environment values stay as they were)", t); }
    }

    public static boolean failed() { return failed; }

    /** Returns all cached state to cold so the next frame starts fresh. */
    public static void reset() {
        // Zero lastNs makes the next frame use the 1/60 s default step; the eased weather values
        // keep their current levels.
        lastNs = 0;
        lastX = lastY = Float.NaN;
        lastItem = null;
        hasLight = false;
        speed = 0;
        TLMeter.reset();
        TLFlicker.reset();
        TLLampHeads.reset();
        TLLampOrder.reset();
        TLRig.reset();
        PackSelect.reset();
    }

    static void step(Frame frame, Object world, Object player) {
        long n = System.nanoTime();
        // The step is capped at 0.25 s so a pause or stall does not jump the eased values, and
        // floored at 0 against a backwards clock.
        float dt = lastNs == 0
                ? 1f / 60f : Math.max(0f, Math.min(0.25f, (n - lastNs) * 1e-9f));
        lastNs = n;

        // Pack selection failures are swallowed so they cannot mark the whole feed as failed.
        try { PackSelect.tick(n); } catch (Throwable ignored) { }
        SceneData s = frame.scene;
        // With no scene nothing is updated and the frame is not counted.
        if (s == null) return;
        // Sky darkness: overcast or cloud cover, raised by rain or snow.
        float oc = clamp01(Math.max(s.overcast, s.cloudCover * 0.85f)
                + 0.5f * Math.max(s.rain, s.snow));
        overcast = approach(overcast, oc, dt, 4f);
        night = approach(night, clamp01(s.night), dt, 2f);
        sunSine = s.sunSine;
        // Golden hour: sun low but above the horizon, damped by overcast and night.
        float gold = (1f - smooth(0.05f, 0.42f, s.sunSine))
                * smooth(-0.03f, 0.05f, s.sunSine)
                * (1f - 0.9f * overcast) * (1f - night);
        golden = approach(golden, clamp01(gold), dt, 3f);
        wet = approach(wet, clamp01(Math.max(s.wetGround, s.puddles * 0.8f)), dt, 1.5f);
        eyeSky = s.eyeSky;
        lightning = s.lightning;

        // Must be stored before player() runs, since the hand and head measurements read it.
        TLFeed.scene = s;
        TLReal.begin(s);
        // A non-character argument falls back to the first local player; if that is missing or
        // dead, player() clears hasLight.
        Object p0 = player instanceof IsoGameCharacter
            ? player
            : IsoPlayer.players[0];
        player(p0, dt);
        if (TLSettings.enabled && TLVP.lightsOk && world instanceof IsoCell) {
            IsoCell cell = (IsoCell) world;
            TLFlicker.apply(frame, cell, n);
            TLLampHeads.apply(frame, cell, n);
        }
        TLReal.frame(s);
        frames++;
    }

    private static String loggedType = "";
    private static SceneData scene; // last frame's scene data

    private static void player(Object p0, float dt) {
        if (!(p0 instanceof IsoGameCharacter) || ((IsoGameCharacter) p0).isDead()) {
            hasLight = false;
            return;
        }
        IsoGameCharacter p = (IsoGameCharacter) p0;

        float px = p.getX(), py = p.getY();
        // Speed needs a previous position, so the first frame after reset leaves it unchanged.
        if (!Float.isNaN(lastX) && dt > 0f) {
            float dx = px - lastX, dy = py - lastY;
            float v = (float) Math.sqrt(dx * dx + dy * dy) / dt;
            // Above 30 units per second the move is treated as a jump, not motion.
            if (v > 30f) v = 0f; // implausible jumps (teleports) count as standing still
            speed = approach(speed, v, dt, 0.25f);
        }
        lastX = px;
        lastY = py;
        sprinting = p.isSprinting() || p.isRunning();
        aiming = p.isAiming();
        inVehicle = p.getVehicle() != null;
        bodyYaw = (float) Math.atan2(-p.getForwardDirectionY(), -p.getForwardDirectionX());

        // Take the first active light item that casts a torch cone.
        lightItems.clear();
        p.getActiveLightItems(lightItems);
        InventoryItem item = null;
        for (int i = 0; i < lightItems.size(); i++) {
            InventoryItem cand = lightItems.get(i);
            if (cand != null && cand.isTorchCone()) {
                item = cand;
                break;
            }
        }
        hasLight = item != null;
        if (item == null) {
            // Forgetting the item makes the same light reclassify at once when it comes back.
            lastItem = null;
            TLHand.clear();
            return;
        }
        // Profile: re-derived when the item changes or every 60 frames.
        if (item != lastItem || ++itemAge > 60) {
            lastItem = item;
            itemAge = 0;
            TLProfiles.classify(item, cls);
            int prev = mode;
            mode = (int) cls[0];
            // A light held in either hand counts as hand-held unless it is weapon-mounted.
            if (mode != TLProfiles.WEAPON && (item == p.getPrimaryHandItem()
                    || item == p.getSecondaryHandItem())) mode = TLProfiles.HAND;
            String ft = item.getFullType();
            // Logs only on a change of mode or type, not on every periodic refresh.
            if (mode != prev || !ft.equals(loggedType)) {
                loggedType = ft;
                TLLog.info("flashlight: " + ft + " carried "
                        + (mode == TLProfiles.WEAPON ? "on the weapon"
                        : mode == TLProfiles.HEAD ? "on the head"
                        : mode == TLProfiles.BODY ? "on the body" : "in the hand"));
            }
            kelvin = cls[1];
            seed = cls[2];
            TLProfiles.tint(kelvin, rgb);
            // Tint is applied at 75% strength, e.g. a channel of 0.6 becomes 0.7; with
            // temperatures off all channels are 1.
            float strength = TLSettings.colourTemperatures ? 0.75f : 0f;
            tintR = 1f + (rgb[0] - 1f) * strength;
            tintG = 1f + (rgb[1] - 1f) * strength;
            tintB = 1f + (rgb[2] - 1f) * strength;
        }
        // Hand and weapon lights are measured from the player's model.
        if ((mode == TLProfiles.HAND || mode == TLProfiles.WEAPON)
                && p0 instanceof IsoPlayer) {
            TLHand.measure((IsoPlayer) p0, item, mode == TLProfiles.WEAPON, scene);
        } else {
            TLHand.clear();
        }

        if (mode == TLProfiles.HEAD && p0 instanceof IsoPlayer) {
            TLHand.measureHead((IsoPlayer) p0, scene);
        }

    }

    /** Exponential approach toward target, frame-rate independent; a
     *  non-finite current value snaps to the target. */
    static float approach(float cur, float target, float dt, float timeConst) {
        // E.g. dt 1/60 s with timeConst 4 moves about 0.4% of the gap; after timeConst seconds
        // about 63% of the gap is closed.
        if (!Float.isFinite(cur)) return target;
        if (timeConst <= 0f) return target;
        return cur + (target - cur) * (1f - (float) Math.exp(-dt / timeConst));
    }

    /**
     * NaN fails the first test and maps to 0.
     */
    static float clamp01(float v) { return v > 0f ? (v > 1f ? 1f : v) : 0f; }

    /** Hermite smoothstep. */
    static float smooth(float e0, float e1, float x) {
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3f - 2f * t);
    }

    private TLFeed() {}
}
