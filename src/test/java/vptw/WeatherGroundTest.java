/*
 * Tests drive the weather mod through Host: they set the weather, call functions on the VTWJ Lua
 * table, advance frames, then read results from the VTWJ state table, far-shader uniforms and
 * static counters on GroundGrid and Footprints. They rely on the host world: the player near
 * (100.5, 100.5), vehicle 0 parked there, and a house whose walls and door catch drifts. Several
 * tests change shared world objects, so back() runs after each one to put them back before the
 * next test.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import viewpoint.platform.GlProgram;
import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;

/** Snow cover and standing water, the ground map, footprints and tracks, drifts, sync. */
class WeatherGroundTest {
    @AfterEach
    void back() {
        // footprintsAndTracks drives this car and makes the client flag true. Resetting position,
        // speed and the flag keeps later tests from starting with a moving car in client mode.
        BaseVehicle car = IsoWorld.instance.getCell().getVehicles().get(0);
        car.x = 100.5f;
        car.speedKmHour = 0f;
        GameClient.client = false;
        // Only dead zombies go, so the test's corpse is removed and any live zombie in the world
        // stays.
        IsoWorld.instance.getCell().getZombieList().removeIf(z -> z.dead);
        Host.back();
    }

    private static double st(String key) {
        // Reads one numeric key from the table that VTWJ.getState fills this frame.
        return Host.num(Host.state("VTWJ"), key);
    }

    /** setSnowCover and setStandingWater lay snow and water, and the far shaders are told. */
    @Test
    void snowCoverAndStandingWater() {
        Host.weather(0f, false, -5, 0f, 0f);
        // Asks for cover 2.0 and water 1.5; the checks below expect cover 1.0, snow depth 0.5 and
        // water depth 0.5.
        Host.lua("VTWJ", "setSnowCover", 2.0);
        Host.lua("VTWJ", "setStandingWater", 1.5);
        Host.frames(3);
        assertEquals(1.0, st("snowCover"), 1e-6);
        assertEquals(0.5, st("snowDepth"), 0.01);
        assertEquals(0.5, st("waterDepth"), 0.01);
        assertTrue(st("puddleCover") > 0.8);
        // The same snow and water state reaches the far shader as vec4 uniforms.
        float[] snow = GlProgram.named("far.frag").value("uTWSnowState"), water = GlProgram.named("far.frag").value("uTWWaterState");
        assertEquals(1f, snow[0]);
        assertEquals(1f, snow[3]);
        assertEquals(0.5f, water[1], 0.01f);
        assertEquals(1f, water[3]);
    }

    /** The grid follows the player, setSyncedArea corrects an area, groundSave and groundLoad round trip. */
    @Test
    void groundMap() {
        Host.weather(0f, false, 15, 0f, 0f);
        Host.frames(2);
        String saved = (String) Host.lua("VTWJ", "groundSave");
        // With the player at x 100.5, the saved string begins with the grid origin -32,-32.
        assertTrue(saved.startsWith("-32,-32;"));
        // The ground window's first component is -3200, the origin -32 times 100.
        assertEquals(-3200f, GlProgram.named("far.frag").value("uTWGroundWin")[0]);

        // Moving the player to x 2600.5 shifts the grid origin to -8, and moving back restores
        // -32.
        Host.player().x = 2600.5f;
        Host.frames(1);
        assertEquals(-8, GroundGrid.ox);
        Host.player().x = 100.5f;
        Host.frames(1);
        assertEquals(-32, GroundGrid.ox);

        double fixes = st("groundFixes");
        // The synced area sets snow 4 around (1000, 1000) and adds one to the fix counter.
        Host.lua("VTWJ", "setSyncedArea", 1000.0, 1000.0, 500.0, 4.0, 0.0, 0.0);
        assertEquals(fixes + 1, st("groundFixes"));
        assertEquals(4f, GroundGrid.snowAt(1250, 1250));
        // The point (1250, 1250) lies within 500 of 1000 and takes the new snow; (1550, 1250) does
        // not and keeps 0.
        assertEquals(0f, GroundGrid.snowAt(1550, 1250));

        // Loading the earlier save succeeds and replaces the corrected area with the saved ground.
        assertEquals(Boolean.TRUE, Host.lua("VTWJ", "groundLoad", saved));
        assertEquals(0f, GroundGrid.snowAt(1250, 1250));
    }

    /** An empty or malformed ground string loads nothing and leaves the grid as it is. */
    @Test
    void groundLoadRejectsBadData() {
        Host.weather(0f, false, 15, 0f, 0f);
        Host.frames(1);
        String saved = (String) Host.lua("VTWJ", "groundSave");
        int loaded = GroundGrid.loaded;
        // The cases are an empty string, a number, one extra trailing character and the last two
        // characters swapped for "zz"; each must return FALSE.
        assertEquals(Boolean.FALSE, Host.lua("VTWJ", "groundLoad", ""));
        assertEquals(Boolean.FALSE, Host.lua("VTWJ", "groundLoad", 5.0));
        assertEquals(Boolean.FALSE, Host.lua("VTWJ", "groundLoad", saved + "0"));
        assertEquals(Boolean.FALSE, Host.lua("VTWJ", "groundLoad", saved.substring(0, saved.length() - 2) + "zz"));
        // An unchanged load count and an identical save show that no bad string was partly
        // applied.
        assertEquals(loaded, GroundGrid.loaded);
        assertEquals(saved, Host.lua("VTWJ", "groundSave"));
    }

    /**
     * Boot prints as the player walks, a dead zombie's imprint, the ground kept under the parked car, tyre tracks
     * as they drive, all sent out, and another player's taken in.
     */
    @Test
    void footprintsAndTracks() {
        Host.weather(0f, false, -5, 0f, 0f);
        // Client mode makes the footprints and marks queue for sending.
        GameClient.client = true;
        Host.lua("VTWJ", "setSnowCover", 1.0);
        IsoZombie body = new IsoZombie();
        body.x = 95.5f;
        body.y = 103.5f;
        body.dead = true;
        IsoWorld.instance.getCell().getZombieList().add(body);
        Host.frames(1);
        // The corpse at (95.5, 103.5) leaves one imprint, and the parked car keeps one sheltered
        // patch.
        assertTrue(st("imprints") == 1 && st("shelters") == 1);
        IsoPlayer p = Host.player();
        double made = (double) Host.lua("VTWJ", "footprintsMade");
        // Sixteen steps of 0.3 move the player 4.8 squares west; at least six new prints are
        // expected.
        for (int i = 0; i < 16; i++) {
            p.x -= 0.3f;
            Host.frames(1);
        }
        assertTrue((double) Host.lua("VTWJ", "footprintsMade") >= made + 6);
        String prints = (String) Host.lua("VTWJ", "takeFootprints");
        // Each print starts x,y,angle with two decimals, the layout addFootprints takes back.
        assertTrue(prints.matches("(-?[0-9]+\\.[0-9]{2},){2}-?[0-9]+\\.[0-9]{2};.*"));
        // Taking the prints empties the queue, so a second call returns "".
        assertEquals("", Host.lua("VTWJ", "takeFootprints"));

        BaseVehicle car = IsoWorld.instance.getCell().getVehicles().get(0);
        p.vehicle = car;
        car.speedKmHour = 10f;
        // Twelve frames at 0.3 squares move the car 3.6 squares at 10 km/h; at least eight tyre
        // marks are expected.
        for (int i = 0; i < 12; i++) {
            car.x += 0.3f;
            p.x = car.x;
            p.y = car.y;
            Host.frames(1);
        }
        assertTrue(st("tyres") >= 8);
        String marks = (String) Host.lua("VTWJ", "takeMarks");
        assertTrue(marks.split(";")[0].split(",").length == 7 && st("marksSent") >= 8);

        float hour = (float) GameTime.getInstance().worldAgeHours;
        double got = st("marksGot");
        // Bob's string holds two prints, so the count returned is 2.
        assertEquals(2.0, Host.lua("VTWJ", "addFootprints", "Bob", "97.00,100.00,1.57,50," + hour + ";97.30,100.50,1.57,50," + hour, 60.0));
        // One nine-field mark from Bob is accepted and raises marksGot by one.
        assertEquals(1.0, Host.lua("VTWJ", "addMarks", "Bob", "90,108,0,2,0.5,0.25,0.1,50," + hour, 60.0));
        assertEquals(got + 1, st("marksGot"));
    }

    /** An empty, malformed, own or out-of-kind sync string adds no marks. */
    @Test
    void badFootprintSyncAddsNothing() {
        long total = Footprints.total;
        assertEquals(0.0, Host.lua("VTWJ", "addFootprints", "Bob", "", 1.0));
        assertEquals(0.0, Host.lua("VTWJ", "addFootprints", "Bob", 12.0, 1.0));
        // Every entry here has too few fields, a non-number or NaN, so none counts.
        assertEquals(0.0, Host.lua("VTWJ", "addFootprints", "Bob", "1,2,3;4,5,six,7,8;1,2,3,4,NaN", 1.0));
        // The sender name "player" is taken as the local player, so the print is refused.
        assertEquals(0.0, Host.lua("VTWJ", "addFootprints", "player", "1,2,3,4,5", 1.0));
        // Kinds 0 and 5 and an eight-field entry are each refused.
        assertEquals(0.0, Host.lua("VTWJ", "addMarks", "Bob", "1,2,3,0,1,1,1,1,1;1,2,3,5,1,1,1,1,1;1,2,3,2,1,1,1,1", 1.0));
        assertEquals(0.0, Host.lua("VTWJ", "addMarks", "player", "1,2,3,2,1,1,1,1,1", 1.0));
        // An unchanged total shows that no refused entry was stored.
        assertEquals(total, Footprints.total);
    }

    /** The outdoor walls and the door of the house catch drifting snow. */
    @Test
    void snowDrifts() {
        // The fourth weather value, 0.5, is the wind that moves the snow; reset clears drifts left
        // by earlier tests.
        Host.weather(0f, false, -5, 0.5f, 0f);
        Host.lua("VTWJ", "reset");
        Host.lua("VTWJ", "setSnowCover", 1.0);
        Host.frames(10);
        // The host house gives 19 outdoor wall sides and its one door.
        assertEquals(19.0, st("driftWalls"));
        assertEquals(1.0, st("driftDoors"));
    }

    /** Synced wetness, snow, water and time since rain are eased into, and counted. */
    @Test
    void atmosphereSync() {
        Host.weather(0f, false, -5, 0f, 0f);
        Host.lua("VTWJ", "reset");
        Host.frames(1);
        Host.lua("VTWJ", "setSyncedWater", 1.5);
        // The synced values are eased in over frames, so after 60 frames only thresholds are
        // checked; sinceRain must settle on 6.
        Host.lua("VTWJ", "setSynced", 0.9, 2.0, 6.0, GameTime.getInstance().worldAgeHours);
        Host.frames(60);
        assertEquals(1.0, st("synced"));
        assertTrue(st("wetness") > 0.3);
        assertTrue(st("snowCover") > 0.5);
        assertTrue(st("waterDepth") > 0.1);
        assertEquals(6.0, st("sinceRain"), 0.05);
    }
}
