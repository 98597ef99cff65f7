package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Example;
import viewpoint.SceneDrawer;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Tuning;
import viewpoint.render.SceneData;
import vtwg.Regions;
import zombie.GameTime;
import zombie.ZomboidFileSystem;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;
import zombie.iso.weather.WeatherPeriod;

/** The weather feed, severe weather, storms on the horizon, profiles, settings and state. */
class WeatherFeedTest {
    /**
     * The forecast stages, thunder clouds, region cells and forced hail are shared state. They are
     * cleared here so no storm carries into the next test.
     */
    @AfterEach
    void back() {
        Host.defaults();
        Host.lua("VTWJ", "forceHail", 0.0);
        ClimateManager c = ClimateManager.getInstance();
        c.weatherPeriod.stages.clear();
        c.getThunderStorm().getClouds().clear();
        Regions.cells.clear();
        Host.calm();
    }

    private static double st(String key) {
        return Host.num(Host.state("VTWJ"), key);
    }

    /** Rain boosted, rain exposure, wind veer, wetness rising then drying, haze, dense fog, mist and rain sheets. */
    @Test
    void weatherFeed() {
        Host.weather(0.9f, false, 15, 0.9f, 0.9f);
        Host.lua("VTWJ", "reset"); // the first frame takes the storm's level at once, as at a start
        Host.frames(20);
        SceneData s = SceneDrawer.frame.scene;
        // The game's rain stays at the 0.9 given; the scene's rain must end up above it.
        assertTrue(s.rain > Storm.vpRain && Storm.vpRain == 0.9f);
        assertTrue(Tuning.rainExposure > 1.3f);
        // Wind veer shows as a scene wind that no longer matches Viewpoint's own.
        assertNotEquals(Storm.vpWindX, s.windX);
        assertTrue(Storm.haze > 0f && Storm.fogStorm > 0f && Storm.rainSheets > 0f);
        assertTrue(s.fogEnd < Storm.vpFogEnd && s.mist > Storm.vpMist);
        float wet = Storm.wetness;
        assertTrue(wet > 0.01f);

        Host.weather(0f, false, 15, 0f, 0f);
        // After 0.3 of drying the wetness is lower but not yet gone.
        Host.run(0.3);
        assertTrue(Storm.wetness < wet && Storm.wetness > 0f);
    }

    /**
     * Master switch off from a fresh start: the scene stays as Viewpoint made it, the shaders are told the weather is
     * off, and the unseeded ground temperature is no fault; the master on seeds it from the air.
     */
    @Test
    void masterSwitchOffLeavesViewpointScene() {
        Host.weather(0.9f, false, 15, 0.9f, 0.9f);
        // Running first and resetting after leaves the ground temperature unseeded (NaN) when the
        // master switch goes off.
        Host.run(0.2);
        Host.lua("VTWJ", "reset");
        // Kept so the test can show the unseeded NaN is never counted as a value to put back.
        int sanitized = Storm.sanitized;
        // The first argument is the master switch.
        Host.lua("VTWJ", "setSettings", false, 2.0, 2.0, true, true, 2.0, true, 1.0, true, 0.8, false);
        Host.run(0.2);
        assertEquals(sanitized, Storm.sanitized);
        assertTrue(Float.isNaN(Storm.groundTemp));
        SceneData s = SceneDrawer.frame.scene;
        assertEquals(Storm.vpRain, s.rain);
        assertEquals(Storm.vpWet, s.wetGround);
        assertEquals(Storm.vpFogEnd, s.fogEnd);
        assertEquals(Storm.vpMist, s.mist);
        assertEquals(Storm.vpWindX, s.windX);
        assertEquals(1f, Tuning.rainExposure, 1e-6f);
        assertEquals(0f, GlProgram.named("sky.frag").value("uTWSkyA")[0]);
        assertEquals(Boolean.FALSE, Host.state("VTWJ").rawget("active"));
        Settings.enabled = true;
        // Turning on through the field alone is enough. The next update seeds the ground from the
        // 15-degree air.
        Host.run(0);
        assertTrue(Storm.groundTemp >= 15f);
    }

    /** Forced hail in a heavy thunderstorm, and a blizzard's whiteout. */
    @Test
    void severeWeather() {
        ClimateManager c = Host.weather(0.9f, false, 20, 0.5f, 0f);
        c.thunderStorming = true;
        Host.lua("VTWJ", "forceHail", 60.0);
        Host.frames(120);
        assertTrue(Storm.hail > 0.3f);
        assertEquals("Severe thunderstorm with hail", Host.state("VTWJ").rawget("className"));

        Host.lua("VTWJ", "forceHail", 0.0);
        c = Host.weather(1f, true, -10, 1f, 0f);
        c.weatherPeriod.blizzard = true;
        Host.frames(60);
        SceneData s = SceneDrawer.frame.scene;
        assertTrue(Storm.blizzardSevere > 0f);
        assertTrue(s.snow == 1f && s.fogEnd < Storm.vpFogEnd);
        assertEquals("Heavy snow", Storm.className());
    }

    /** The storm class names: hail needs a class of 5 or more; a severe blizzard takes over the snow class. */
    @Test
    void stormClassNames() {
        Storm.stormClass = Storm.classOf(0.3f, 0f);
        Storm.rain = 0.3f;
        Storm.snow = 0f;
        // Hail this high still gives no hail name: classOf(0.3, 0) is below class 5.
        Storm.hail = 0.9f;
        Storm.blizzardSevere = 0f;
        assertEquals("Rain", Storm.className());
        Storm.stormClass = Storm.classOf(1f, 1f);
        // Full rain and full wind give class 6. Only the snow and blizzard fields then decide
        // between rain and snow names.
        assertEquals(6f, Storm.stormClass);
        Storm.snow = 1f;
        assertEquals("Blizzard", Storm.className());
        Storm.blizzardSevere = 0.6f;
        assertEquals("Severe blizzard", Storm.className());
    }

    /** A value that comes out not finite is put back: the scene to Viewpoint's own, the weather state to its start. */
    @Test
    void notFiniteValuesPutBack() {
        Host.weather(0f, false, 15, 0f, 0f);
        Host.run(0.1);
        // A NaN wetness must come back as the start state (0) on the next update, with the scene's
        // wet ground as Viewpoint's and the feed still ready.
        Host.lua("VTWJ", "setWetness", Double.NaN);
        Host.run(0);
        SceneData s = SceneDrawer.frame.scene;
        assertEquals(Storm.vpWet, s.wetGround);
        assertTrue(Float.isFinite(s.mist));
        assertEquals(0f, Storm.wetness);
        assertEquals(Boolean.TRUE, Host.lua("VTWJ", "ready"));
    }

    /** A storm on the forecast and a thunder cloud, then a storm upwind on the map, stand on the horizon; forceApproach brings one. */
    @Test
    void stormsOnTheHorizon() {
        ClimateManager c = Host.weather(0f, false, 20, 0.3f, 0f);
        Host.lua("VTWJ", "reset");
        c.weatherPeriod.running = true;
        // One hour past the world age, so hoursAhead reads 1 within 0.02.
        c.weatherPeriod.stages.add(new WeatherPeriod.WeatherStage(3, GameTime.getInstance().worldAgeHours + 1.0));
        c.getThunderStorm().getClouds().add(new ThunderStorm.ThunderCloud(100, 2000, 1500, 0.9f));
        Host.frames(10);
        assertEquals(1.0, st("hoursAhead"), 0.02);
        assertEquals(1.0, st("cells"));
        assertTrue(st("approach") > 0);
        assertTrue(SceneDrawer.frame.scene.coverAlong[10] >= 0.96f * st("approach"));

        c.weatherPeriod.stages.clear();
        c.getThunderStorm().getClouds().clear();
        Host.lua("VTWJ", "reset");
        // With the forecast and clouds cleared, hoursAhead drops to -1, while approach still comes
        // from the map.
        Example.front(3000);
        Host.frames(10);
        assertEquals(-1.0, st("hoursAhead"));
        assertTrue(st("approach") > 0);

        Regions.cells.clear();
        Host.lua("VTWJ", "reset");
        // forceApproach gives an approach with no map cells at all.
        Host.lua("VTWJ", "forceApproach", 60.0);
        Host.frames(10);
        assertEquals(-1.0, st("hoursAhead"));
        assertTrue(st("approach") > 0);
    }

    /** The player's own profiles file overrides a bundled one, reloadProfiles counts them, the weight eases in. */
    @Test
    void weatherProfiles(@TempDir Path cache) throws Exception {
        // The cache directory is swapped for a temporary one and restored in finally.
        // Profiles.load then re-reads the bundled set, so later tests never see this file.
        String before = ZomboidFileSystem.instance.cacheDir;
        try {
            ZomboidFileSystem.instance.cacheDir = cache.toString();
            Host.calm();
            Host.run(0.1);
            Files.createDirectories(cache.resolve("TrueWeathers"));
            Files.writeString(cache.resolve("TrueWeathers/profiles.txt"),
                    "[Overcast]\nweather = overcast\nsaturation = 0.5\n\n[mine]\nweather = blizzard\n");
            // Seven is the count after the file is read. Its [Overcast] section replaces the
            // bundled one of that name.
            assertEquals(7.0, Host.lua("VTWJ", "reloadProfiles"));
            ClimateManager.getInstance().cloudIntensity = 1f;
            Host.run(1.0);
            assertEquals("Overcast", Profiles.active);
            assertEquals(0.5f, Profiles.gradeSat, 1e-4f);
            // After one unit of run time the weight has only eased part way in: above 0.03 but
            // below 0.2.
            assertTrue(Profiles.gradeStrength > 0.03f && Profiles.gradeStrength < 0.2f);
        } finally {
            ZomboidFileSystem.instance.cacheDir = before;
            Profiles.load();
        }
    }

    /** The profiles parser: bad values and stray lines are ignored, values clamped, a later section of the same name wins. */
    @Test
    void profilesParser() {
        List<Profiles.Profile> out = new ArrayList<>();
        // Two profiles result. The line before any section and the three malformed lines are
        // dropped. A weight of 5 is clamped to 2, and a sun value of 9 to 2.
        assertEquals(2, Profiles.parse(List.of("haze = 0.3", "[Dusk] # evening", "hours = 20-4", "haze = lots", "no equals sign",
                "weight = 5", "seasons = winter", "weather = nonsense", "[noon]", "hours = 12-12", "sun = 9"), out));
        Profiles.Profile dusk = out.get(0), noon = out.get(1);
        assertEquals("Dusk", dusk.name);
        // "haze = lots" is ignored, so the haze stays at 0.
        assertEquals(0f, dusk.haze);
        assertEquals(2f, dusk.weight);
        // Winter sets bits 5 and 0: 1 << 5 | 1 is 33.
        assertEquals(1 << 5 | 1, dusk.seasons);
        // An unknown weather name leaves the mask at 0xFFFF, every weather.
        assertEquals(0xFFFF, dusk.weather);
        // 20-4 wraps past midnight: 1 h is inside the range, noon outside.
        assertEquals(1f, Profiles.hourOf(dusk, 1f));
        assertEquals(0f, Profiles.hourOf(dusk, 12f));
        // A range that starts and ends at 12 gives hFrom -1.
        assertEquals(-1f, noon.hFrom);
        assertEquals(2f, noon.sun[2]);

        // The return counts only this call's sections. The list is appended to, and "DUSK"
        // replaces "Dusk" whatever the case, moving to the end.
        assertEquals(1, Profiles.parse(List.of("[DUSK]", "haze = 0.1"), out));
        assertEquals(List.of("noon", "DUSK"), List.of(out.get(0).name, out.get(1).name));
        assertEquals(0.1f, out.get(1).haze);
    }

    /** Version, ready, setWetness, setSinceRain, worldDays, reset, and setSettings changing what the feed does. */
    @Test
    void settingsAndState() {
        assertEquals("3.21.4", Host.lua("VTWJ", "version"));
        assertEquals(Boolean.TRUE, Host.lua("VTWJ", "ready"));
        // worldDays is the world age in hours divided by 24.
        assertEquals(GameTime.getInstance().worldAgeHours / 24, (double) Host.lua("VTWJ", "worldDays"), 1e-9);
        Host.weather(0f, false, 15, 0f, 0f);
        Host.lua("VTWJ", "setWetness", 0.4);
        assertEquals(0.4, st("wetness"), 1e-6);
        Host.lua("VTWJ", "setSinceRain", 10.0);
        Host.run(0.1);
        assertEquals(10.0, st("sinceRain"), 0.01);
        Host.lua("VTWJ", "reset");
        assertEquals(0.0, st("wetness"));
        // reset sets wetness to 0 and time since rain to 48.
        assertEquals(48.0, st("sinceRain"));

        Host.weather(0.9f, false, 15, 0f, 0.5f);
        // With these zeros the rain stays Viewpoint's, haze and storm fog stay 0, and rain
        // exposure stays 1.
        Host.lua("VTWJ", "setSettings", true, 2.0, 0.0, true, true, 0.0, true, 1.0, true, 0.8, false);
        Host.run(0.2);
        assertEquals(Storm.vpRain, SceneDrawer.frame.scene.rain);
        assertEquals(0.0, st("haze"));
        assertEquals(0.0, st("fogStorm"));
        assertEquals(1f, Tuning.rainExposure, 1e-6f);
    }
}
