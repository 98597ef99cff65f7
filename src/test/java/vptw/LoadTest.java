/*
 * Runs the shared host for a fifth of a second, then requires every Viewpoint probe flag of both
 * halves to be set and both Lua tables, VTWJ and VTLJ, to answer ready.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Both halves load with every Viewpoint probe passing. */
class LoadTest {
    @Test
    void bothHalvesReady() {
        Host.run(0.2);
        assertTrue(VP.sceneOk && VP.tuningOk && VP.daylightOk && VP.uniformsOk && VP.overlayOk && VP.cameraOk
                && VP.vehicleGlassOk && VP.targetsOk);
        assertTrue(TLVP.feedOk && TLVP.lightsOk && TLVP.flashOk && TLVP.meterOk && TLVP.uniformsOk && TLVP.cameraOk);
        assertEquals(Boolean.TRUE, Host.lua("VTWJ", "ready"));
        assertEquals(Boolean.TRUE, Host.lua("VTLJ", "ready"));
    }
}
