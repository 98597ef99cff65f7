package vptw;

import java.lang.reflect.Field;

import viewpoint.platform.Tuning;
import viewpoint.render.SceneData;

/**
 * Tone-curve helpers for overlay lighting. Values are in the space the overlays multiply.
 */
final class OverlayLight {
    private static final float MID_IN = 0.18f;
    private static final float MID_OUT = 0.19f;
    private static final float WHITE = 8.0f;
    private static final float CONTRAST = 1.18f;
    private static final float K = 0.8704479f;

    private OverlayLight() {}

    // ---------------------------------------------------------------------
    // the target tone curve: contrast in EV around mid grey, then a shoulder towards white
    static float tone(float l) {
        // Zero, negative and NaN luminance all give 0.
        if (!(l > 1e-6f)) return 0f;
        double ev = Math.log(l / MID_IN) / Math.log(2.0);
        // A gentler slope below mid grey and CONTRAST above it, in stops around 0.18.
        double slope = ev < 0 ? 1.099f : CONTRAST;
        float c = (float) (MID_IN * Math.pow(2.0, ev * slope));
        // Mid grey 0.18 gives c = 0.18, and 0.18 / 1.0504479 * 1.108806 = 0.19, which is MID_OUT.
        return Math.min(c / (c + K) * 1.108806f, 1f);
    }

    static float exposure() {
        float e = 1f;
        try { e = Tuning.exposure; } catch (Throwable ignored) {}
        if (!(e > 0) || Float.isInfinite(e)) e = 1f;
        // Eye correction is clamped to +-8 stops. A correction of 1 doubles the exposure.
        return e * (float) Math.pow(2.0, Math.max(-8f, Math.min(8f, eyeCorrection())));
    }

    private static Field eyeField;
    private static boolean eyeFailed;

    /** viewpoint.render.EyeMeter.correction read by reflection; 0 when it is unavailable or not finite. */
    static float eyeCorrection() {
        // After one failure the reflection lookup is never retried.
        if (eyeFailed) return 0f;
        try {
            if (eyeField == null) {
                eyeField = TLVP.cls("viewpoint.render.EyeMeter").getDeclaredField("correction");
                eyeField.setAccessible(true);
            }
            float c = eyeField.getFloat(null);
            return Float.isFinite(c) ? c : 0f;
        } catch (Throwable t) { eyeFailed = true; return 0f; }
    }

    /**
     * The tone-curved conditions-luminance goal, in the same space the overlays multiply. 0 when the
     * chain has no light yet - callers skip the pass.
     */
    static float target(SceneData env) {
        // Falls back to the Rec. 709 luminance of the fog colour when there is no meter reading.
        float y = (TLVP.meterOk && TLMeter.measured > 0f) ? TLMeter.measured
                : 0.2126f * env.fogR + 0.7152f * env.fogG + 0.0722f * env.fogB;
        if (!(y > 0f) || Float.isInfinite(y)) return 0f;
        return Math.min(0.85f, tone(y * exposure()));
    }

    /**
     * Raises the luminance of (r,g,b) to at least `floor` while keeping the hue; black becomes a slightly
     * blue grey at the floor.
     */
    static void lift(float r, float g, float b, float floor, float[] out) {
        r = Math.max(0f, r); g = Math.max(0f, g); b = Math.max(0f, b);
        float cur = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        if (floor > cur) {
            if (cur > 1e-4f) {
                // Uniform scaling keeps the channel ratios. The per-channel cap below can still
                // shift the hue if a channel passes 1.
                float s = floor / cur; r *= s; g *= s; b *= s;
            } else {   // black: floor straight to a slightly blue grey
                r = floor * 0.96f; g = floor; b = floor * 1.08f;
            }
        }
        out[0] = Math.min(1f, r); out[1] = Math.min(1f, g); out[2] = Math.min(1f, b);
    }
}
