package vptw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import viewpoint.platform.GlProgram;
import viewpoint.render.SceneData;
import zombie.GameTime;
import zombie.erosion.season.ErosionSeason;
import zombie.iso.weather.ClimateManager;

/** The uTL uniforms, and the game-day clock and twilight floor: both on the True Weathers pack. */
class TLPackTest {
    /**
     * The tests change the shared season, so its latitude, dawn and dusk are saved here and put
     * back after each test.
     */
    private static final ErosionSeason SEASON = ClimateManager.getInstance().getSeason();
    private final float lat = SEASON.lat, dawn = SEASON.dawn, dusk = SEASON.dusk;

    @BeforeEach
    void pack() {
        Host.weather(0f, false, 15f, 0f, 0f);
        GameTime.getInstance().month = 6; // July
        GameTime.getInstance().day = 14;
        Host.player().x = 100.5f;
        Host.player().y = 100.5f;
        // PackSelect makes it Viewpoint's pack 3 s after the first frame; again if something changed it since
        for (int i = 0; i < 2 && !ours(); i++) {
            // The second pass resets PackSelect so it picks the pack again.
            if (i == 1) PackSelect.reset();
            // Each pass runs at most 3.5 s of 0.1 s frames and stops as soon as the pack is in
            // use.
            for (long end = System.nanoTime() + 3_500_000_000L; System.nanoTime() < end && !ours(); ) Host.run(0.1);
        }
        assertTrue(ours());
        Host.run(0);
    }

    @AfterEach
    void restore() {
        SEASON.lat = lat;
        SEASON.dawn = dawn;
        SEASON.dusk = dusk;
        GameTime.getInstance().timeOfDay = 12f;
        Host.defaults();
    }

    static boolean ours() {
        GlProgram p = GlProgram.named("light.frag");
        // The pack is recognised by a uTLActive uniform on its light program.
        return p != null && p.has("uTLActive");
    }

    static float[] lit(String uniform) {
        return GlProgram.named("light.frag").value(uniform);
    }

    @Test
    void lightingUniformsOnThePacksLightProgram() {
        Host.weather(0.5f, false, 15f, 0f, 0f);
        Host.run(0.2);
        assertArrayEquals(new float[] {1f}, lit("uTLActive"));
        assertArrayEquals(new float[] {TLFeed.wet}, lit("uTLWet"));
        float[] kind = lit("uTLLampKind"), from = lit("uTLLampFrom");
        int street = TLLampTest.at(TLLampTest.STREET ^ TLLampTest.MOVED), fire = TLLampTest.at(TLLampTest.FIRE);
        // The room light is the slot keyed -1.
        int room = TLLampTest.at(-1L);
        assertEquals(5.25f, kind[street], 1e-5f); // 4 + a top-of-pole fixture (1) + its 2.5 m head / 10
        assertEquals(1f, kind[fire]); // a flame
        assertEquals(2f, kind[room]); // a room light
        // where the game lights the moved street lamp from, flagged moved
        assertArrayEquals(new float[] {100.5f - 96.5f, 1.2f, 0f, 1f}, Arrays.copyOfRange(from, street * 4, street * 4 + 4), 1e-5f);
        assertTrue(Host.num(Host.state("VTLJ"), "shaderPrograms") >= 1);
    }

    @Test
    void switchedOffTheUniformsLetThePackDrawAsViewpointDoes() {
        TLSettings.enabled = false;
        Host.run(0.1);
        assertArrayEquals(new float[] {0f}, lit("uTLActive"));
        // Both arrays are zeroed: 48 slots, and 48 × 4 = 192 floats.
        assertArrayEquals(new float[48], lit("uTLLampKind"));
        assertArrayEquals(new float[192], lit("uTLLampFrom"));
    }

    @Test
    void gameDayPutsTheSunOnTheHorizonAtDawnAndTwilightLiftsTheSky() {
        SEASON.dawn = 4f; // 18 hours of daylight
        SEASON.dusk = 22f;
        // A rise in applied shows TWDay ran; no change means it left the game's clock alone.
        int applied = TWDay.applied;
        GameTime.getInstance().timeOfDay = 4f;
        Host.run(0.1);
        assertTrue(TWDay.applied > applied);
        SceneData s = SceneDrawer.frame.scene;
        assertEquals(0f, s.sunTrueY, 0.005f); // the game's own clock has the sun 15 degrees under
        GameTime.getInstance().timeOfDay = 3.8f;
        Host.run(0.1);
        float floor = TWDay.lastFloor;
        // sunTrueY is the sine of the elevation, in degrees, that TWDay reports.
        assertEquals(Math.toDegrees(Math.asin(s.sunTrueY)), TWDay.lastElevation, 0.01);
        // At 3.8 h, twelve minutes before dawn, the floor lies between 0.06 and 0.2.
        assertTrue(floor > 0.06f && floor < 0.2f, "floor " + floor + " at " + TWDay.lastElevation);
        // the sky raised to the floor (neutral colour settings), above the night Viewpoint gives it
        assertArrayEquals(new float[] {floor, floor, floor}, s.airSkyLevel, 1e-5f);
    }

    @Test
    void gameDayKeepsTheGamesClockWhereTheSunNeverSetsOrTheDayIsTooShort() {
        GameTime.getInstance().timeOfDay = 8f;
        SEASON.lat = 80f; // midsummer in the Arctic: no sunrise to scale to
        int applied = TWDay.applied;
        Host.run(0.1);
        assertEquals(applied, TWDay.applied);
        // The latitude is put back, so only the short day keeps TWDay out.
        SEASON.lat = lat;
        SEASON.dawn = 12f; // a quarter of an hour of daylight
        SEASON.dusk = 12.25f;
        Host.run(0.1);
        assertEquals(applied, TWDay.applied);
    }
}
