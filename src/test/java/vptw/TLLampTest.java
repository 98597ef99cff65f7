package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import viewpoint.SceneDrawer;
import viewpoint.core.Frame;
import viewpoint.input.Look;
import viewpoint.light.Lights;
import viewpoint.light.SourceRegister;
import viewpoint.packs.ModelPacks;
import viewpoint.packs.PackBind;
import viewpoint.render.PackModel;
import viewpoint.render.SceneData;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.weather.ClimateManager;

/** Fire flicker and storm sag, lamp heads, lamp choice, fade and reach. */
class TLLampTest {
    private static final IsoPlayer P = Host.player();
    /** Xored into a lamp's key once it is lit from its head. */
    static final long MOVED = 0x5A00000000000000L;
    static final long STREET = key(96, 100, 14), FIRE = key(102, 95, 6);

    private List<?> lamps;
    private int base;
    private final List<IsoObject> props = new ArrayList<>();

    @BeforeEach
    void stand() throws Exception {
        // entries is private and static, so it is reached by reflection.
        Field f = SourceRegister.class.getDeclaredField("entries");
        f.setAccessible(true);
        lamps = (List<?>) f.get(null);
        // Lamps at and past this index are the test's own and are removed in restore.
        base = lamps.size();
        Host.weather(0f, false, 15f, 0f, 0f);
        P.x = 100.5f;
        P.y = 100.5f;
        Look.yaw = 0f; // the camera looks along world -x, the street lamp ahead
        Look.pitch = 0f;
    }

    @AfterEach
    void restore() {
        lamps.subList(base, lamps.size()).clear();
        for (IsoObject o : props) o.square.getObjects().remove(o);
        Host.defaults();
    }

    static long key(int x, int y, int radius) {
        // x takes bits 40 up, y bits 16 to 39 and radius bits 0 to 15: key(96, 100, 14) = 96·2^40
        // + 100·2^16 + 14. A radius of 65536 or more spills into y. An x below 65536 stays under
        // the MOVED bits, which start at bit 57.
        return ((long) x << 40) | ((long) y << 16) | radius;
    }

    static SceneData scene() {
        return SceneDrawer.frame.scene;
    }

    /** The drawn slot of the lamp with this key, or -1. */
    static int at(long key) {
        SceneData s = scene();
        for (int i = 0; i < s.lightCount; i++) if (s.lightKeys[i] == key) return i;
        return -1;
    }

    static float strength(long key) {
        int i = at(key);
        assertTrue(i >= 0, "lamp not drawn");
        // Each drawn lamp is 12 floats. Offsets 0 to 2 are its place relative to the player,
        // offset 4 wavers with flicker and drops in a sag, and offset 7 is its strength.
        return scene().lights[i * 12 + 7];
    }

    private void prop(int x, int y, String sprite) {
        IsoGridSquare sq = IsoWorld.instance.getCell().getGridSquare(x, y, 0);
        IsoObject o = new IsoObject(new IsoSprite(sprite));
        sq.addObject(o);
        props.add(o);
    }

    private static void strike(int squares) {
        // The strike lands that many squares east of the player; the last flag is set only beyond
        // 400 squares.
        ClimateManager.getInstance().getThunderStorm().enqueueThunderEvent((int) P.x + squares, (int) P.y, true, true,
                squares > 400);
        Host.run(0);
    }

    private static void calm() {
        // Up to 1.2 s of frames for a surge left by an earlier test to die down.
        for (int i = 0; i < 12 && TLFlicker.surge > 0f; i++) Host.run(0.1);
        Host.run(0);
    }

    @Test
    void firesAndRegisteredLanternsFlickerAndACloseStrikeSagsTheLamps() {
        assertEquals(Boolean.TRUE, Host.lua("VTLJ", "registerFlicker", "TL_Lantern", "lantern"));
        prop(98, 96, "tl_lantern_01");
        SourceRegister.lamp(98, 96, 0, 5, 1f, 0.8f, 0.5f);
        long lantern = key(98, 96, 5);
        // Minimums start high and maximums low, so the first reading sets both.
        float[] fire = {9f, -9f}, lamp = {9f, -9f};
        calm();
        // flames waver within a few seconds; the street lamp never does
        for (int n = 0; n < 120 && (fire[1] - fire[0] <= 0.01f || lamp[1] - lamp[0] <= 1e-4f); n++) {
            Host.run(0);
            float f = scene().lights[at(FIRE) * 12 + 4], l = scene().lights[at(lantern) * 12 + 4];
            fire[0] = Math.min(fire[0], f);
            fire[1] = Math.max(fire[1], f);
            lamp[0] = Math.min(lamp[0], l);
            lamp[1] = Math.max(lamp[1], l);
            assertEquals(1f, scene().lights[at(STREET ^ MOVED) * 12 + 4]); // the street lamp burns steady
        }
        // The fire swings by more than a hundredth within 0.7..1.3; the lantern swings far less,
        // within 0.9..1.1.
        assertTrue(fire[1] - fire[0] > 0.01f && fire[0] > 0.7f && fire[1] < 1.3f, Arrays.toString(fire));
        assertTrue(lamp[1] - lamp[0] > 1e-4f && lamp[0] > 0.9f && lamp[1] < 1.1f, Arrays.toString(lamp));
        assertTrue(TLFlicker.flickering >= 2);
        // a strike 100 squares away: the power sags, then recovers within the second
        strike(100);
        assertTrue(TLFlicker.power < 0.6f, "power " + TLFlicker.power);
        assertTrue(scene().lights[at(STREET ^ MOVED) * 12 + 4] < 0.6f);
        Host.run(1.0);
        assertEquals(1f, TLFlicker.power);
    }

    @Test
    void onlyACloseStrikeWithStormFeaturesOnSagsThePower() {
        calm();
        strike(900); // a medium strike
        assertEquals(1f, TLFlicker.power);
        Host.lua("VTLJ", "setStormFeatures", false);
        strike(100);
        assertEquals(1f, TLFlicker.power);
    }

    @Test
    void streetLampLitFromItsHead() {
        Host.run(0.2);
        int i = at(STREET ^ MOVED);
        assertTrue(i >= 0);
        float[] l = Arrays.copyOfRange(scene().lights, i * 12, i * 12 + 12);
        // the table's head of lighting_outdoor_01_0: -0.080, -0.079 off the tile centre, 2.5 m up
        assertEquals(P.x - (96.5f - 0.080f), l[0], 1e-4f);
        assertEquals(P.y - (100.5f - 0.079f), l[2], 1e-4f);
        assertEquals(2.5f, l[1], 1e-4f);
        // Offset 10 repeats the head height.
        assertEquals(2.5f, l[10], 1e-4f);
    }

    @Test
    void aLampWithA3dModelIsLitFromTheModelsHeadOnceTheModelIsRead(@TempDir Path dir) throws Exception {
        // a wall lamp's box: x -0.1..0.1, y 0.2..0.4, 1.5..1.9 m up (.obj z is up)
        StringBuilder obj = new StringBuilder();
        for (String x : new String[] {"-0.1", "0.1"})
            for (String y : new String[] {"0.2", "0.4"})
                for (String z : new String[] {"1.5", "1.9"}) obj.append("v ").append(x).append(' ').append(y).append(' ').append(z).append('\n');
        Path file = Files.writeString(dir.resolve("wall.obj"), obj + "f 1 2 3\n");
        String sprite = "lighting_tl_wall_0";
        // The bounds run min x, y, z then max x, y, z, with y up and the .obj's y turned into
        // negative z: 0.2..0.4 becomes −0.4..−0.2.
        ModelPacks.binds.put(sprite, new PackBind(new PackModel(file.toFile(), new float[] {-0.1f, 1.5f, -0.4f, 0.1f, 1.9f, -0.2f}), 0f, 0f, 0f));
        prop(99, 97, sprite);
        SourceRegister.lamp(99, 97, 0, 6, 1f, 1f, 1f);
        long lamp = key(99, 97, 6);
        try {
            Host.run(0);
            // Until the model is read the lamp is drawn under its plain key; afterwards it is
            // drawn under key ^ MOVED.
            assertTrue(at(lamp) >= 0, "not placed before the model is read");
            Host.run(0.5);
            int i = at(lamp ^ MOVED);
            assertTrue(i >= 0 && TLLampHeads.fromModels >= 1);
            // under the box's bottom, in its middle: the tile centre, 0.3 south, 1.47 m up
            assertEquals(P.x - 99.5f, scene().lights[i * 12], 1e-4f);
            assertEquals(P.y - 97.8f, scene().lights[i * 12 + 2], 1e-4f);
            assertEquals(1.47f, scene().lights[i * 12 + 1], 1e-4f);
        } finally {
            // The bind is removed even on failure, so later tests see no model for this sprite.
            ModelPacks.binds.remove(sprite);
        }
    }

    @Test
    void nearestLampsChosenFadedAtTheCutoffAndLampsInViewPulledCloser() {
        // 40 squares ahead, past Viewpoint's 24: pulled in and lit
        SourceRegister.lamp(60, 100, 0, 10, 1f, 1f, 1f);
        Host.run(0.8);
        assertTrue(strength(key(60, 100, 10)) > 0.1f, "pulled lamp " + strength(key(60, 100, 10)));
        // The pulled lamp is cleared so the next part starts from the registered lamps alone.
        lamps.subList(base, lamps.size()).clear();

        // 512 lamps out of sight behind, listed first: the lamps near by come after Viewpoint's 512 candidates
        for (int i = 0; i < 512; i++) SourceRegister.lamp(130 + i % 64, 92 + i / 64, 0, 10, 1f, 1f, 1f);
        // 44 lamps within 4 squares and 9 at 7: with the street lamp, fire and room 48 are drawn, one at 7
        List<int[]> near = new ArrayList<>(), ring = new ArrayList<>();
        for (int dx = -7; dx <= 7; dx++) {
            for (int dy = -7; dy <= 7; dy++) {
                int d2 = dx * dx + dy * dy;
                // 49 offsets lie within 4 squares. (-4, 0) is skipped because it is the street
                // lamp's square, 96,100. That leaves 48, of which the nearest 44 are kept.
                if (d2 <= 16 && !(dx == -4 && dy == 0)) near.add(new int[] {dx, dy});
                // A squared distance of 49 or 50 puts a lamp 7 to about 7.07 squares away; the
                // first nine met in loop order are kept.
                if (d2 >= 49 && d2 <= 50 && ring.size() < 9) ring.add(new int[] {dx, dy});
            }
        }
        near.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
        near = near.subList(0, 44);
        for (int[] o : near) SourceRegister.lamp(100 + o[0], 100 + o[1], 0, 7, 1f, 1f, 1f);
        for (int[] o : ring) SourceRegister.lamp(100 + o[0], 100 + o[1], 0, 7, 1f, 1f, 1f);
        Host.run(0);
        // One frame after they are added, the new lamps are still below 0.6.
        for (int[] o : near) assertTrue(strength(key(100 + o[0], 100 + o[1], 7)) < 0.6f, "new lamps ease in");
        Host.run(0.6);
        // all 44 near lamps drawn at full strength, though Viewpoint's own fade dims its last 8 ranks
        for (int[] o : near) assertEquals(1f, strength(key(100 + o[0], 100 + o[1], 7)), 1e-4f);
        int drawn = 0;
        for (int[] o : ring) {
            if (at(key(100 + o[0], 100 + o[1], 7)) >= 0) {
                drawn++;
                assertTrue(strength(key(100 + o[0], 100 + o[1], 7)) < 0.05f); // at the cutoff: faded out
            }
        }
        assertEquals(1, drawn);
        // ordered must exceed the 512 far lamps listed first.
        assertTrue(TLLampOrder.ordered > 512);
    }

    @Test
    void lampsBehindArePulledInOnlyWhenLampsDoNotFollowTheView() {
        SourceRegister.lamp(140, 100, 0, 10, 1f, 1f, 1f); // 40 squares behind
        long behind = key(140, 100, 10);
        Host.run(0.7);
        // With the default lamp options, a lamp behind stays at zero strength.
        assertEquals(0f, strength(behind));
        Host.lua("VTLJ", "setLampOptions", false, false);
        Host.run(0.7);
        assertTrue(strength(behind) > 0.1f, "lamp behind " + strength(behind));
    }

    /** A snapshot laid out as the last one but for one strength or one key: is the fade off after it? */
    private static boolean oddSnapshot(int strength, int key, Field fadeOff) throws Exception {
        Host.run(0);
        SceneData real = scene();
        Frame odd = new Frame();
        odd.camX = P.x;
        odd.camY = P.y;
        int n = Lights.registered();
        // begin, registered, ranked and end are driven in this order around a copy of the last
        // real scene.
        TLLampOrder.begin(odd);
        TLLampOrder.registered(n);
        TLLampOrder.ranked(n);
        odd.scene.lightCount = real.lightCount;
        System.arraycopy(real.lights, 0, odd.scene.lights, 0, real.lights.length);
        for (int k = 0; k < real.lightCount; k++) {
            long was = real.lightKeys[k];
            odd.scene.lightKeys[k] = was == -1L ? -1L : was ^ (was & MOVED); // as Viewpoint keyed it
        }
        if (strength >= 0) odd.scene.lights[strength * 12 + 7] *= 0.5f;
        // For a lamp key this changes the radius field by one (14 becomes 15), so the slot holds a
        // lamp that was not ranked there.
        if (key >= 0) odd.scene.lightKeys[key] ^= 1L;
        TLLampOrder.end(odd);
        return fadeOff.getBoolean(null);
    }

    @Test
    void aLampLayoutViewpointDoesNotKnowSwitchesTheFadeOff() throws Exception {
        Field off = TLLampOrder.class.getDeclaredField("fadeOff");
        off.setAccessible(true);
        try {
            assertFalse(oddSnapshot(-1, -1, off)); // laid out as Viewpoint lays them: the fade stays
            assertTrue(oddSnapshot(-1, 0, off)); // another lamp in a ranked lamp's slot
            // fadeOff stays set once set, so it is cleared before the next case.
            off.setBoolean(null, false);
            assertTrue(oddSnapshot(0, -1, off)); // a strength Viewpoint's ranks do not give
            // from then on Viewpoint's own fade: a new lamp pops in at full strength instead of easing in
            SourceRegister.lamp(99, 101, 0, 6, 1f, 1f, 1f);
            Host.run(0);
            assertEquals(1f, strength(key(99, 101, 6)));
        } finally {
            // It is cleared even on failure, so later tests run with the fade.
            off.setBoolean(null, false);
        }
    }
}
