/*
 * Tests cover the uTW* uniform upload and the source edits made as shaders are read with the True
 * Weathers pack. The read helper points Shaders.folder at a folder and captures System.out, then
 * restores both, so tests can feed altered shader copies and count log warnings. The tests check
 * that each file gets its edit, that a missed anchor leaves the text as it was with one warning
 * per edit that needed it, and that a second pass over edited output changes nothing.
 */
package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import viewpoint.platform.GlProgram;
import viewpoint.platform.ShaderPack;
import viewpoint.platform.ShaderPacks;
import viewpoint.platform.Shaders;

/** The uTW* shader API and the shader changes made as Viewpoint reads its shader files. */
class WeatherShaderTest {
    /**
     * These are the shader files given edits; each test reads them in this order.
     */
    static final String[] FILES = {"far.frag", "far_shell.frag", "far_tree.frag", "puddle.frag", "model.vert", "model_gbuffer.frag",
        "vehicle_gbuffer.frag", "vehicle_glass.frag", "sky.frag", "light.frag", "lib/sun.glsl", "lib/sun_filter.glsl",
        "lib/crown_shadow.glsl"};

    @AfterEach
    void back() {
        Host.calm();
    }

    /** The True Weathers pack as Viewpoint hands it to Shaders.read. */
    static ShaderPacks.Active pack(String id) throws Exception {
        // Both constructors are declared non-public, so reflection with setAccessible builds the
        // pack object.
        Constructor<ShaderPack> p = ShaderPack.class.getDeclaredConstructor(String.class);
        p.setAccessible(true);
        Constructor<ShaderPacks.Active> a = ShaderPacks.Active.class.getDeclaredConstructor(ShaderPack.class);
        a.setAccessible(true);
        return a.newInstance(p.newInstance(id));
    }

    /** Reads each file from the folder through the patched Shaders.read; the log lines go to {@code log}. */
    static Map<String, String> read(Path folder, String[] names, ShaderPacks.Active active, ByteArrayOutputStream log) throws Exception {
        // The folder and stdout are saved so the finally block can restore them even if a read
        // throws.
        Path was = Shaders.folder;
        PrintStream out = System.out;
        Map<String, String> read = new LinkedHashMap<>();
        try {
            Shaders.folder = folder;
            // Autoflush puts each log line into the buffer before the caller reads it.
            System.setOut(new PrintStream(log, true));
            for (String n : names) read.put(n, Shaders.read(n, active));
        } finally {
            System.setOut(out);
            Shaders.folder = was;
        }
        return read;
    }

    private static void write(Path folder, Map<String, String> files) throws Exception {
        for (var f : files.entrySet()) {
            Files.createDirectories(folder.resolve(f.getKey()).getParent());
            // Parent directories are created first so nested names such as lib/sun.glsl can be
            // written.
            Files.writeString(folder.resolve(f.getKey()), f.getValue());
        }
    }

    /** Every program declaring a uTW* uniform gets the block each frame, with this frame's weather. */
    @Test
    void shaderApi() {
        Host.weather(0.37f, false, 15, 0.2f, 0f);
        // Zeroing the counter makes it count only the programs served during this run.
        ShaderApi.programs = 0;
        Host.run(0.3);
        int[] declaring = {0};
        // Counts programs declaring any uTW* name and requires each declared uniform to hold a
        // value.
        GlProgram.forEach(p -> {
            boolean any = false;
            for (String n : ShaderApi.NAMES) {
                if (p.has(n)) {
                    any = true;
                    assertNotNull(p.value(n), p.name + " " + n);
                }
            }
            if (any) declaring[0]++;
        });
        assertTrue(declaring[0] >= 8);
        // The counter must match the declaring programs exactly, not only reach eight.
        assertEquals(declaring[0], ShaderApi.programs);
        // Spot checks that uniform components carry this frame's rain, sky and shadow fade values.
        assertEquals(Storm.rain, GlProgram.named("far.frag").value("uTWWaterState")[2]);
        assertEquals(1f, GlProgram.named("sky.frag").value("uTWSkyA")[0]);
        assertEquals(Shadows.fade, GlProgram.named("lib/sun.glsl").value("uTWShadow")[2]);
    }

    /** Each of Viewpoint's shader files comes back from Shaders.read with its change; light.frag's lamps only for the pack. */
    @Test
    void shaderChanges() throws Exception {
        Host.start();
        Map<String, String> tw = read(Shaders.folder, FILES, pack("trueweathers"), new ByteArrayOutputStream());
        assertTrue(tw.get("far.frag").contains(SnowInject.FAR_TO) && tw.get("far.frag").contains("twFarWater(color, n, world, vPos)"));
        assertTrue(tw.get("far_shell.frag").contains(SnowInject.SHELL_TO));
        assertTrue(tw.get("far_tree.frag").contains(SnowInject.TREE_TO));
        assertTrue(tw.get("puddle.frag").contains(SnowInject.PUDDLE_EDGE_TO));
        assertTrue(tw.get("model.vert").contains(SnowInject.VERT_TO));
        assertTrue(tw.get("model_gbuffer.frag").contains(SnowInject.FRAG_TO));
        assertTrue(tw.get("vehicle_gbuffer.frag").contains(SnowInject.CAR_TO));
        assertTrue(tw.get("vehicle_glass.frag").contains(VehicleGlass.CALL_TO));
        assertTrue(tw.get("sky.frag").contains(SkyInject.STARS_TO));
        // light.frag takes two edits with the pack: the lamps and the lit term.
        assertTrue(tw.get("light.frag").contains(TWLightInject.LAMPS_TO) && tw.get("light.frag").contains(Shadows.LIT_TO));
        for (String lib : new String[] {"lib/sun.glsl", "lib/sun_filter.glsl", "lib/crown_shadow.glsl"}) {
            assertTrue(tw.get(lib).contains(Shadows.MARK), lib);
        }
        String plain = read(Shaders.folder, new String[] {"light.frag"}, pack("default"), new ByteArrayOutputStream()).get("light.frag");
        // With the default pack the lit edit still applies, but the lamp marker is absent.
        assertTrue(plain.contains(Shadows.LIT_TO) && !plain.contains(TWLightInject.MARK));
    }

    /** A shader whose anchor does not match is left as it is, with one warning from each change that needed it. */
    @Test
    void unknownShaderLeftWithOneWarning(@TempDir Path folder) throws Exception {
        Host.start();
        Path vp = Shaders.folder;
        Map<String, String> bad = new LinkedHashMap<>();
        // Each replace breaks the anchor of one edit; light.frag has two anchors broken, so two
        // warnings are expected there.
        bad.put("far.frag", Files.readString(vp.resolve("far.frag")).replace("farLight(world", "farLight2(world"));
        bad.put("sky.frag", Files.readString(vp.resolve("sky.frag")).replace(SkyInject.NIGHT, SkyInject.NIGHT.replace("-0.02", "-0.03")));
        bad.put("lib/sun.glsl", Files.readString(vp.resolve("lib/sun.glsl")).replace(Shadows.SUNLIT_RETURN, "return lit;"));
        bad.put("vehicle_glass.frag", Files.readString(vp.resolve("vehicle_glass.frag")).replace(VehicleGlass.CALL_FROM,
                "translucent(colour, uGlassAlpha, 1.0);"));
        bad.put("light.frag", Files.readString(vp.resolve("light.frag")).replace(TWLightInject.WET_FROM, "albedo.rgb *= 0.9;")
                .replace(Shadows.LIT_FROM, "float lit = 1.0;"));
        write(folder, bad);
        ShaderPacks.Active tw = pack("trueweathers");
        for (String name : bad.keySet()) {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // The text that comes back must equal the altered input exactly, so nothing was partly
            // applied.
            assertEquals(bad.get(name), read(folder, new String[] {name}, tw, log).get(name), name);
            long warnings = log.toString().lines().filter(l -> l.startsWith("[TrueWeathers][warn]")).count();
            assertEquals(name.equals("light.frag") ? 2 : 1, warnings, name + ": " + log);
        }
    }

    /** A second pass over the changed shaders changes nothing and warns of nothing. */
    @Test
    void secondPassChangesNothing(@TempDir Path folder) throws Exception {
        Host.start();
        ShaderPacks.Active tw = pack("trueweathers");
        // Edited output is written out and read again; identical text and no "[warn]" lines show
        // the edits do not repeat.
        Map<String, String> once = read(Shaders.folder, FILES, tw, new ByteArrayOutputStream());
        write(folder, once);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        assertEquals(once, read(folder, FILES, tw, log));
        assertTrue(!log.toString().contains("[warn]"), log.toString());
    }
}
