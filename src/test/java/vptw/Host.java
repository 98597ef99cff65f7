package vptw;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import example.Example;
import me.zed_0xff.zombie_buddy.Loader;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.SceneDrawer;
import viewpoint.platform.ShaderPacks;
import zombie.characters.IsoPlayer;
import zombie.iso.weather.ClimateManager;

/**
 * The tests' host, shared by all of them: one GL window, the example's world, and the mod loaded once
 * through the ZombieBuddy stand-in as the game loads it. Frames run through Viewpoint's stand-in.
 */
final class Host {
    private static boolean started;
    private static int frame;
    /** The settings as the mod started with them. */
    private static final Map<Field, Object> settings = new HashMap<>();
    /** Thunder events from the game's storm between frames. */
    static boolean thunder;

    private Host() {
    }

    static synchronized void start() {
        // Synchronized and latched, so every test class shares one window, world and loaded mod.
        if (started) return;
        started = true;
        try {
            Example.window(SceneDrawer.width, SceneDrawer.height);
            Example.world(Map.of("cache", Files.createTempDirectory("zomboid").toString()));
            Loader.load("vptw.Main");
            ShaderPacks.scan();
            // The snapshot is taken after the mod loaded, and only of static non-final fields, so
            // defaults() restores the mod's own starting values.
            for (Class<?> c : new Class<?>[] {Settings.class, TLSettings.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        settings.put(f, f.get(null));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the first frames of a session are slow, and the first rainy ones build the details' and the
        // veil's GL programs: the tests' timings start after them
        for (int i = 0; i < 20 && TLFeed.frames < 10; i++) run(0.1);
        // A short rain builds the rain-only GL programs before any test times anything, then calm
        // clears it.
        weather(0.5f, false, 15, 0f, 0f);
        run(0.3);
        calm();
    }

    /** Clear weather, and True Weathers back to cold as a fresh start finds it. */
    static void calm() {
        weather(0f, false, 15, 0f, 0f);
        lua("VTWJ", "reset");
        Storm.envOvercast = Storm.envNight = Storm.envGolden = Storm.envWet = 0f; // as a fresh start eases them in
    }

    /** The player back on foot where the example put them, clear weather, no snow or water lying. */
    static void back() {
        IsoPlayer p = player();
        p.x = 100.5f;
        p.y = 100.5f;
        p.vehicle = null;
        calm();
        lua("VTWJ", "setSnowCover", 0.0);
        lua("VTWJ", "setStandingWater", 0.0);
    }

    /** Puts every setting of both halves back as the mod started with it. */
    static void defaults() {
        start();
        // start() runs first so the snapshot exists before it is replayed.
        settings.forEach((f, v) -> {
            try {
                f.set(null, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs frames, at most 60 a second, for this many seconds of real time. */
    static void run(double seconds) {
        start();
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // do-while, so run(0) still draws exactly one frame; frames(n) relies on this.
        do {
            // Each frame is paced to 1/60 s by spinning rather than sleeping, for even frame
            // times.
            long due = System.nanoTime() + 16_666_667L;
            Example.tick(frame++, thunder);
            SceneDrawer.drawFrame();
            while (System.nanoTime() < due) Thread.onSpinWait();
        } while (System.nanoTime() < end);
    }

    /** Runs this many frames, at most 60 a second. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) run(0);
    }

    /** A Lua call on VTWJ or VTLJ. */
    static Object lua(String table, String method, Object... args) {
        start();
        try {
            return Loader.call(table, method, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** VTWJ or VTLJ.getState. */
    static KahluaTable state(String table) {
        KahluaTable t = new KahluaTable();
        lua(table, "getState", t);
        return t;
    }

    static double num(KahluaTable t, String key) {
        // Any numeric type is accepted. A missing key fails with a null pointer.
        return ((Number) t.rawget(key)).doubleValue();
    }

    /** The weather: rain (or snow when snow), temperature, wind, fog, clouds; no thunder. */
    static ClimateManager weather(float rain, boolean snow, float temperature, float wind, float fog) {
        start();
        ClimateManager c = ClimateManager.getInstance();
        c.precipitationIntensity = rain;
        c.precipitationIsSnow = snow;
        c.temperature = temperature;
        c.windIntensity = wind;
        c.fogIntensity = fog;
        // Clouds follow the rain amount, and the weather period runs only while it rains.
        c.cloudIntensity = rain;
        c.thunderStorming = false;
        c.weatherPeriod.running = rain > 0;
        c.weatherPeriod.thunderStorm = false;
        c.weatherPeriod.blizzard = false;
        thunder = false;
        return c;
    }

    static IsoPlayer player() {
        start();
        return IsoPlayer.players[0];
    }
}
