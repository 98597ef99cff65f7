package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.ByteBuddy;
import viewpoint.platform.IrisPacks;
import viewpoint.platform.ShaderPacks;
import zombie.GameWindow;
import zombie.ZomboidFileSystem;

/** The old lighting pack, the Iris left-out list, the pack select and follow, the save fix. */
class WeatherStartTest {
    @TempDir
    Path cache;
    private String before;

    @BeforeEach
    void cache() {
        Host.start();
        // Each test works in its own cache folder; the old path is put back after it.
        before = ZomboidFileSystem.instance.cacheDir;
        ZomboidFileSystem.instance.cacheDir = cache.toString();
    }

    @AfterEach
    void back() {
        ZomboidFileSystem.instance.cacheDir = before;
    }

    private Path file(String path, String text) throws Exception {
        Path f = cache.resolve(path);
        Files.createDirectories(f.getParent());
        return Files.writeString(f, text);
    }

    /** The old pack goes only when its header is True Lighting's; with vptl.Main present the lighting stays off. */
    @Test
    void oldLightingPackRemoved() throws Exception {
        Path old = file("viewpoint-shaderpacks/truelighting/pack.properties", "# Project Viewpoint: True Lighting shader pack 2.4\n");
        file("viewpoint-shaderpacks/truelighting/lib/lamps.glsl", "x");

        // the standalone mod present: the lighting half stays off and the pack is left alone
        byte[] vptl = new ByteBuddy().subclass(Object.class).name("vptl.Main").make().getBytes();
        // The folder or jar the test's vptw classes come from, so the loader below can define its
        // own copies.
        URL classes = TLMain.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader alone = new URLClassLoader(new URL[] {classes}, TLMain.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // This takes the per-name lock as ClassLoader.loadClass does; findLoadedClass then
                // stops a second defineClass of the same name, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    // Only the presence of vptl.Main matters; the generated class is empty.
                    if (name.equals("vptl.Main")) return defineClass(name, vptl, 0, vptl.length);
                    // vptw classes are defined here and not by the parent. They get fresh static
                    // fields and see the fake vptl.Main; every other class is shared.
                    return name.startsWith("vptw.") ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        }) {
            Method start = alone.loadClass("vptw.TLMain").getDeclaredMethod("start");
            start.setAccessible(true);
            start.invoke(null);
            // The fields are read from this loader's copies, not the test's own TLVP and
            // TLSettings.
            assertFalse(alone.loadClass("vptw.TLVP").getField("feedOk").getBoolean(null));
            assertFalse(alone.loadClass("vptw.TLSettings").getField("enabled").getBoolean(null));
        }
        assertTrue(Files.exists(old));

        TLMain.removeOldPack();
        // The whole folder goes, lib/lamps.glsl with it.
        assertFalse(Files.exists(old.getParent()));

        // a folder of that name that is not the old pack stays
        Path other = file("viewpoint-shaderpacks/truelighting/pack.properties", "# somebody else's pack\n");
        TLMain.removeOldPack();
        assertTrue(Files.exists(other));
    }

    /** Iris packs already installed for Viewpoint are dropped from the left-out list. */
    @Test
    void irisLeftOutDropsInstalled() throws Exception {
        file("shaderpacks/Sildurs.zip", "zip");
        file("shaderpacks/Complementary/shaders.properties", "x");
        file("viewpoint-shaderpacks/Sildurs/pack.properties", "name=Sildurs\n");
        // Sildurs.zip matches the Viewpoint folder Sildurs, so only Complementary is left out.
        assertEquals(List.of("Complementary"), List.copyOf(IrisPacks.leftOut().keySet()));
    }

    /** The left-out filter keeps a pack whose Viewpoint folder has no pack.properties, and an empty list as it is. */
    @Test
    void irisLeftOutKeepsPacksNotInstalled() throws Exception {
        file("viewpoint-shaderpacks/Half/readme.txt", "no pack.properties");
        Map<String, String> in = new java.util.LinkedHashMap<>();
        in.put("Half", "an Iris pack");
        // A LinkedHashMap accepts a null key, and the filter must keep it.
        in.put(null, "nameless");
        assertEquals(in, PackInstaller.withoutViewpointPacks(in));
        Map<String, String> empty = Map.of();
        // An empty map comes back as the same object, not a copy.
        assertTrue(PackInstaller.withoutViewpointPacks(empty) == empty);
    }

    /** Three seconds after the first frame True Weathers is Viewpoint's pack in Modern mode, with the old pack's settings. */
    @Test
    void packSelectedAndFollowed() throws Exception {
        PackInstaller.install();
        ShaderPacks.scan();
        Class<?> live = Class.forName("viewpoint.platform.LiveSettings");
        Method put = live.getDeclaredMethod("put", String.class, String.class), value = live.getDeclaredMethod("value", String.class);
        put.setAccessible(true);
        value.setAccessible(true);
        put.invoke(null, "pack", "default");
        put.invoke(null, "mode", "Classic");
        put.invoke(null, "packPreset.default", "high");
        put.invoke(null, "packPreset.trueweathers", "low");
        put.invoke(null, "pack.default.renderScale", "0.75");
        Method edited = Class.forName("viewpoint.platform.SettingsWindow").getDeclaredMethod("edited");
        edited.setAccessible(true);
        edited.invoke(null);
        assertEquals("default", ShaderPacks.drawn().pack.id);

        PackSelect.reset();
        // At 1.0 s the pack is not yet switched; 1.0 + 2.6 = 3.6 s is past the three seconds.
        Host.run(1.0);
        assertEquals("default", ShaderPacks.drawn().pack.id);
        Host.run(2.6);
        assertEquals("trueweathers", ShaderPacks.drawn().pack.id);
        assertEquals("Modern", value.invoke(null, "mode"));
        // Default's "high" preset replaces the pack's own "low".
        assertEquals("high", value.invoke(null, "packPreset.trueweathers"));
        assertEquals("0.75", value.invoke(null, "pack.trueweathers.renderScale"));

        // already the pack: the one-time carry from Default is marked done
        PackSelect.select();
        assertTrue(Files.exists(cache.resolve("TrueWeathers/pack-follow-3.21.1.done")));
    }

    private static ByteBuffer saved(int length, int bytes) {
        ByteBuffer b = ByteBuffer.allocate(2 + bytes);
        b.putShort((short) length);
        for (int i = 0; i < bytes; i++) b.put((byte) ('a' + i % 26));
        return b.flip();
    }

    /** A saved string of 32768–65535 bytes loads, and the next field after it is read where it starts. */
    @Test
    void overlongStringLoads() {
        // The length prefix takes 2 bytes, the string 40000 and the int after it 4. The sentence
        // is 27 bytes, and 1482 × 27 = 40014 is cut to 40000 ASCII bytes.
        ByteBuffer b = ByteBuffer.allocate(2 + 40000 + 4);
        byte[] text = "the road north is blocked. ".repeat(1482).substring(0, 40000).getBytes(StandardCharsets.UTF_8);
        // (short) 40000 is 40000 − 65536 = −25536, so the prefix reads as negative.
        b.putShort((short) text.length).put(text).putInt(1993).flip();
        assertEquals(new String(text, StandardCharsets.UTF_8), GameWindow.StringUTF.load(b));
        // 1993 is read right only if exactly 40000 bytes were taken for the string.
        assertEquals(1993, b.getInt());
    }

    /** The save fix takes only a negative length that fits in what is left; others are the game's. */
    @Test
    void saveFixOnlyForNegativeLengthThatFits() {
        // A prefix of −25536 read as 40000 fits the 40000 bytes left; one byte fewer does not.
        assertTrue(SaveFix.overlong(saved(40000, 40000)));
        assertFalse(SaveFix.overlong(saved(40000, 39999)));
        // 30000 fits a signed short, so the game reads it unchanged.
        assertFalse(SaveFix.overlong(saved(30000, 30000)));
        // One byte cannot even hold the 2-byte length.
        assertFalse(SaveFix.overlong(ByteBuffer.allocate(1)));
        // An ordinary 300-byte string must not count as repaired.
        int repaired = SaveFix.repaired;
        assertEquals(300, GameWindow.StringUTF.load(saved(300, 300)).length());
        assertEquals(repaired, SaveFix.repaired);
    }

    /** The prune touches only a trueweathers folder, and only files the bundle no longer ships. */
    @Test
    void pruneGuards() throws Exception {
        Path source = Path.of("common/shaderpacks/trueweathers");
        Path foreign = file("viewpoint-shaderpacks/mine/extra.glsl", "x");
        // A folder not named trueweathers is never pruned, whatever its files.
        assertEquals(0, PackInstaller.prune(source, foreign.getParent()));
        assertTrue(Files.exists(foreign));
        assertEquals(0, PackInstaller.prune(source, cache.resolve("viewpoint-shaderpacks/trueweathers")));

        Path kept = file("viewpoint-shaderpacks/trueweathers/pack.properties", "x");
        Path stale = file("viewpoint-shaderpacks/trueweathers/old/deep/stale.glsl", "x");
        // The count is 1, though the file goes with its emptied folders old/deep.
        assertEquals(1, PackInstaller.prune(source, kept.getParent()));
        assertTrue(Files.exists(kept));
        assertFalse(Files.exists(stale.getParent().getParent()));
    }
}
