/*
 * Checks how TLMeter meters the HDR frame at night and eases adapt towards a target. The setup
 * sets calm weather, 23:00 and the player's position, and teardown puts back noon and the host's
 * defaults.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import viewpoint.render.SceneData;
import zombie.GameTime;

/** Eye adaptation from the metered HDR frame. */
class TLMeterTest {

    @BeforeEach
    void night() {
        Host.weather(0f, false, 15f, 0f, 0f);
        GameTime.getInstance().timeOfDay = 23f;
        Host.player().x = 100.5f;
        Host.player().y = 100.5f;
    }

    @AfterEach
    void restore() {
        GameTime.getInstance().timeOfDay = 12f;
        Host.defaults();
    }

    @Test
    void eyeOpensUpToTheMeteredNight() {
        // Known starting points, so any rise over the 60 frames comes from the meter.
        TLMeter.adapt = 1f;
        TLMeter.purkinje = 0f;
        long samples = TLMeter.samples;
        Host.frames(60);
        assertTrue(TLMeter.samples > samples + 5);
        // the frame is the night sky's colour: the meter reads its luminance
        SceneData s = SceneDrawer.frame.scene;
        // The Rec. 709 luminance of the sky colour; the 1e-4 keeps it above zero for a black sky.
        double sky = 0.2126 * s.skyR + 0.7152 * s.skyG + 0.0722 * s.skyB + 1e-4;
        assertEquals(sky, TLMeter.measured, sky * 0.05);
        // For example, a reference ten times the measured value gives 10^0.55 ≈ 3.55, which the
        // clamp cuts to 2.3.
        double goal = Math.max(0.6, Math.min(2.3, Math.pow(TLMeter.reference / TLMeter.measured, 0.55)));
        assertEquals(goal, TLMeter.target, 1e-4);
        assertTrue(TLMeter.adapt > 1.05f && TLMeter.adapt < TLMeter.target, "adapt " + TLMeter.adapt); // slowly
        assertTrue(TLMeter.purkinje > 0.005f); // rod vision in the dark
    }

    @Test
    void withAdaptationOffTheEyeRelaxesAndNothingIsMetered() {
        TLSettings.adaptation = 0;
        // Lets the switch take effect before adapt is forced to 2 and the samples are counted.
        Host.run(0.1);
        TLMeter.adapt = 2f;
        long samples = TLMeter.samples;
        Host.run(0.5);
        assertEquals(samples, TLMeter.samples);
        assertEquals(1f, TLMeter.target);
        assertTrue(TLMeter.adapt > 1.1f && TLMeter.adapt < 1.7f, "adapt " + TLMeter.adapt); // half a second to 1
    }
}
