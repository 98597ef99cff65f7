/*
 * Sets VTLJ headlight values and reads where they land: the game's torch strength on the first
 * vehicle's parts and the lamp floats in the drawn frame's SpotDraws. A hand-built Frame, with no
 * frame run, shows an unknown lamp kind leaving the headlights untouched.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.render.SpotDraws;
import zombie.iso.IsoWorld;
import zombie.vehicles.VehiclePart;

/** Car headlights: brightness and reach, the game's torch strength. */
class TLCarTest {

    @BeforeEach
    void stand() {
        Host.weather(0f, false, 15f, 0f, 0f);
        Host.player().x = 100.5f;
        Host.player().y = 100.5f;
        View.enabled = true;
    }

    @AfterEach
    void restore() {
        View.enabled = true;
        Host.lua("VTLJ", "setHeadlights", null, null);
        Host.defaults();
    }

    static VehiclePart part(String id) {
        for (VehiclePart p : IsoWorld.instance.getCell().getVehicles().get(0).parts) if (p.getId().equals(id)) return p;
        throw new AssertionError(id);
    }

    /** The first spot of this kind (1 head, 2 rear) of the car 8 squares south. */
    static int spot(int kind) {
        SpotDraws s = SceneDrawer.frame.scene.spots;
        // Lamps sit STRIDE floats apart with the kind at offset 7; the result is the first
        // matching lamp's offset into the array.
        for (int i = 0; i < s.lampCount; i++) if (s.lamps[i * SpotDraws.STRIDE + 7] == kind) return i * SpotDraws.STRIDE;
        throw new AssertionError("no spot of kind " + kind);
    }

    @Test
    void headLampsBrighterAndLongerRearLampsAsTheyAre() {
        Host.lua("VTLJ", "setHeadlights", 6.0, 2.5);
        Host.run(0.2);
        assertEquals(1.8f, part("HeadlightLeft").torch.strength, 1e-6f); // the game's torch, strengthened
        assertEquals(1f, part("HeadlightRearLeft").torch.strength);
        float[] l = SceneDrawer.frame.scene.spots.lamps;
        int head = spot(1), rear = spot(2);
        // Worked: 1.8 × 6 = 10.8 at offset 8, 1.8 × 0.95 × 6 = 10.26 at offset 9, and 10 × 2.5 =
        // 25 at offset 11, while the rear lamp keeps 1 and 10.
        assertEquals(1.8f * 6f, l[head + 8], 1e-4f);
        assertEquals(1.8f * 0.95f * 6f, l[head + 9], 1e-4f);
        assertEquals(10f * 2.5f, l[head + 11], 1e-4f);
        assertEquals(1f, l[rear + 8]);
        assertEquals(10f, l[rear + 11]);
        assertEquals(2.0, Host.num(Host.state("VTLJ"), "headBoosted"));
    }

    @Test
    void headlightsLeftAsTheyAreWhenTheLampListIsUnknownOrTheViewIsOff() {
        // A bare Frame, not the drawn one: lamp 0 is a head lamp of kind 1 and lamp 1 an unknown
        // kind 3, so TLReal.headlights can be called directly without running a frame.
        Frame f = new Frame();
        float[] l = f.scene.spots.lamps;
        f.scene.spots.lampCount = 2;
        l[7] = 1f;
        l[8] = l[9] = l[10] = 1f;
        l[SpotDraws.STRIDE + 7] = 3f; // a kind this version does not know
        TLReal.headlights(f);
        assertEquals(-1, TLReal.headBoosted);
        assertEquals(1f, l[8]);
        View.enabled = false;
        Host.run(0.1);
        assertEquals(1f, part("HeadlightLeft").torch.strength);
    }
}
