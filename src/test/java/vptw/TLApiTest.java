/*
 * Calls VTLJ through Host.lua and checks what lands in TLSettings, TLReal and the table getState
 * fills, running frames whenever a change must reach the lighting. Every test writes shared
 * statics and may swap the held item; the after-each step puts the torch back, clears the
 * headlight values, turns TLLog.debug off and restores every setting through Host.defaults.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.SceneDrawer;
import viewpoint.light.SourceRegister;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;

/** VTLJ's settings, state, version, ready and reset; the Lua boundary's coercions and refusals. */
class TLApiTest {
    /**
     * Host.player starts the host first, so TORCH is whatever the example world put in the
     * player's hand before any test runs.
     */
    private static final IsoPlayer P = Host.player();
    private static final InventoryItem TORCH = P.primaryHandItem;

    @AfterEach
    void restore() {
        P.primaryHandItem = TORCH;
        Host.lua("VTLJ", "setHeadlights", null, null);
        TLLog.debug = false;
        Host.defaults();
    }

    static Object vtlj(String method, Object... args) {
        return Host.lua("VTLJ", method, args);
    }

    @Test
    void settingsChangeTheLightingAndStateReportsIt() {
        assertEquals(TLMain.VERSION, vtlj("version"));
        Host.run(0.2);
        assertEquals(Boolean.TRUE, vtlj("ready"));
        // Ten positions, as the asserts read them: enabled, adaptation, adaptation speed, flash
        // motion, four booleans (weapon align, headlamps, fire flicker, colour temperatures),
        // debug view and debug; Lua numbers arrive as doubles.
        vtlj("setSettings", false, 3.0, 2.0, 1.0, false, false, false, false, 2.0, false);
        assertEquals(3, TLSettings.adaptation);
        assertEquals(2f, TLSettings.adaptationSpeed);
        assertEquals(1, TLSettings.flashMotion);
        assertEquals(2, TLSettings.debugView);
        assertFalse(TLSettings.weaponAlign || TLSettings.headlamps || TLSettings.fireFlicker || TLSettings.colourTemperatures);
        Host.run(0.1);
        int applied = TLRig.applied;
        Host.run(0.2);
        assertEquals(Boolean.FALSE, Host.state("VTLJ").rawget("enabled"));
        assertEquals(applied, TLRig.applied); // the rig stays where Viewpoint puts the beam
        // nil everywhere: the defaults, the lighting back on
        vtlj("setSettings", null, null, null, null, null, null, null, null, null, null);
        Host.run(0.2);
        assertEquals(Boolean.TRUE, Host.state("VTLJ").rawget("enabled"));
        assertTrue(TLRig.applied > applied);
        // reset: back to cold, then the next frame finds the light again
        TLMeter.adapt = 2f;
        vtlj("reset");
        KahluaTable cold = Host.state("VTLJ");
        assertEquals(Boolean.FALSE, cold.rawget("hasLight"));
        assertEquals(1.0, Host.num(cold, "adapt"));
        // run(0) still ticks one frame, since its loop body runs before the time check.
        Host.run(0);
        assertEquals(Boolean.TRUE, Host.state("VTLJ").rawget("hasLight"));
    }

    @Test
    void luaValuesOfTheWrongTypeTakeTheDefaultsAndNumbersAreClamped() {
        // Traced: NaN adaptation takes its default 2, speed 99 clamps to 3, flash motion -5 to 0,
        // debug view 7 to 3; the strings, 1.0, nil and 0.0 in boolean slots all come out true, and
        // the real true for debug also switches TLLog.debug on.
        vtlj("setSettings", "yes", Double.NaN, 99.0, -5.0, "no", 1.0, null, 0.0, 7.0, true);
        assertTrue(TLSettings.enabled && TLSettings.weaponAlign && TLSettings.headlamps && TLSettings.fireFlicker
                && TLSettings.colourTemperatures && TLSettings.debug && TLLog.debug);
        assertEquals(2, TLSettings.adaptation);
        assertEquals(3f, TLSettings.adaptationSpeed);
        assertEquals(0, TLSettings.flashMotion);
        assertEquals(3, TLSettings.debugView);
        // 50 is cut to the brightness ceiling of 10 and 0.2 raised to the reach floor of 1; next,
        // a string brightness falls back to 4 and an infinite reach ends at 2.
        vtlj("setHeadlights", 50.0, 0.2);
        assertEquals(10f, TLReal.headBrightness);
        assertEquals(1f, TLReal.headReachK);
        vtlj("setHeadlights", "bright", Double.POSITIVE_INFINITY);
        assertEquals(4f, TLReal.headBrightness);
        assertEquals(2f, TLReal.headReachK);
        vtlj("setLampOptions", 0.0, "on");
        assertTrue(TLSettings.lampsFollowView);
        assertFalse(TLSettings.lampDebug);
        vtlj("setStormFeatures", 1.0);
        assertTrue(TLSettings.stormSag);
    }

    @Test
    void unknownLightModesAndFlickerProfilesAreRefused() throws Exception {
        // A number where the item type goes, and a boolean where the sprite name goes, are refused
        // with FALSE.
        assertEquals(Boolean.FALSE, vtlj("registerItemLight", 42.0, 3000.0, "hand"));
        assertEquals(Boolean.FALSE, vtlj("registerFlicker", true, "fire"));
        // an unknown mode leaves the placement to the game's flags: held in the hand, not the weapon it was
        vtlj("registerItemLight", "TL.Beam", 20000.0, "weapon");
        P.primaryHandItem = TLFeedTest.lit("TL.Beam");
        Host.run(0);
        assertEquals("weapon", Host.state("VTLJ").rawget("lightMode"));
        vtlj("registerItemLight", "TL.Beam", 20000.0, "strobe");
        P.primaryHandItem = TLFeedTest.lit("TL.Beam");
        Host.run(0);
        KahluaTable s = Host.state("VTLJ");
        assertEquals("hand", s.rawget("lightMode"));
        assertEquals(9000.0, Host.num(s, "kelvin")); // and the temperature kept in range
        // an unknown flicker profile: the prop's lamp burns steady, an electric lamp, not a flame
        List<?> lamps = entries();
        int base = lamps.size();
        IsoGridSquare sq = IsoWorld.instance.getCell().getGridSquare(99, 93, 0);
        IsoObject prop = new IsoObject(new IsoSprite("tl_strobe_01"));
        vtlj("registerFlicker", "TL_Strobe", "strobe");
        sq.addObject(prop);
        // Registered on the prop's square with radius 5, so its scene key packs x shifted by 40, y
        // by 16 and the radius, as searched below.
        SourceRegister.lamp(99, 93, 0, 5, 1f, 1f, 1f);
        try {
            Host.run(0.1);
            var scene = SceneDrawer.frame.scene;
            int i = 0;
            while (scene.lightKeys[i] != ((99L << 40) | (93L << 16) | 5)) i++;
            assertEquals(TLReal.KIND_ELECTRIC, TLReal.kind(scene, i));
        } finally {
            // Removes the prop and truncates the register's list back to its earlier size, so
            // later tests do not draw this lamp.
            sq.getObjects().remove(prop);
            lamps.subList(base, lamps.size()).clear();
        }
    }

    /**
     * Reads SourceRegister's private static list by reflection; the reference is the register's
     * own list, so clearing a sublist of it drops registrations.
     */
    static List<?> entries() throws Exception {
        Field f = SourceRegister.class.getDeclaredField("entries");
        f.setAccessible(true);
        return (List<?>) f.get(null);
    }
}
