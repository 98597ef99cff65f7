/*
 * Bridges Lua scripts to the mod's Java side: each static method takes loosely typed Lua values,
 * coerces them with num, bool and clampInt, and writes the clamped results into shared static
 * state such as Settings, Storm, Sync, GroundGrid, Sky and Screen. Other methods hand string
 * payloads to Footprints or GroundGrid, or trigger one-off sky, hail, rainbow and approach events.
 * getState reads that same shared state back into a caller-supplied Lua table. Screen.wiperMode is
 * shared by setFeatures and cycleWipers, so the wiper toggle depends on the autoWipers setting at
 * the time of each call.
 */
package vptw;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameTime;
import zombie.erosion.season.ErosionSeason;
import zombie.iso.weather.ClimateManager;

/**
 * Exposed to Lua under the name VTWJ by the Exposer annotation. It is a static-only holder: the
 * private constructor keeps it from being instantiated.
 */
@Exposer.LuaClass(name = "VTWJ")
public final class Api {
    private Api() {
    }

    public static String version() {
        return "3.21.4";
    }

    /**
     * Readiness needs both the scene flag and a non-failed Storm. getState reports the same
     * expression as feedOk, so the two always agree.
     */
    public static Boolean ready() {
        return VP.sceneOk && !Storm.failed();
    }

    public static void reset() {
        Storm.reset();
    }

    /**
     * Missing or unparsable arguments fall back to the defaults shown. For example, quality 2.6
     * rounds to 3, quality 7 clamps to 3, and precipitation -1 clamps to 0.
     */
    public static void setSettings(Object enabled, Object quality, Object precipitation, Object wind, Object wetSurfaces, Object haze,
                                   Object lightning, Object lightningBrightness, Object cloudFlashes, Object thunderVolume, Object debug) {
        Settings.enabled = bool(enabled, true);
        Settings.quality = clampInt(num(quality, 2.0), 0, 3);
        Settings.precipitation = clampInt(num(precipitation, 2.0), 0, 2);
        Settings.wind = bool(wind, true);
        Settings.wetSurfaces = bool(wetSurfaces, true);
        Settings.haze = clampInt(num(haze, 2.0), 0, 3);
        Settings.lightning = bool(lightning, true);
        // lightningBrightness may go above 1, up to 1.5, while thunderVolume below is capped at
        // 1.0.
        Settings.lightningBrightness = (float) Math.max(0.0, Math.min(1.5, num(lightningBrightness, 1.0)));
        Settings.cloudFlashes = bool(cloudFlashes, true);
        Settings.thunderVolume = (float) Math.max(0.0, Math.min(1.0, num(thunderVolume, 0.8)));
        Settings.debug = bool(debug, false);
        // Keeps the logger's debug flag in step with the setting, so turning debug off here also
        // silences debug logging.
        Log.debug = Settings.debug;
    }

    // The eighth argument is accepted but not used.
    public static void setDetails(Object drips, Object rings, Object debris, Object breath, Object footsteps, Object bolts,
                                  Object rainbows, Object unused, Object fogBanks, Object seasonal) {
        Settings.drips = bool(drips, true);
        Settings.rings = bool(rings, true);
        Settings.debris = bool(debris, true);
        Settings.breath = bool(breath, true);
        Settings.footsteps = bool(footsteps, true);
        Settings.bolts = bool(bolts, true);
        Settings.rainbows = bool(rainbows, true);
        Settings.fogBanks = bool(fogBanks, true);
        Settings.seasonal = bool(seasonal, true);
    }

    /**
     * Arguments are positional, so Lua callers must pass all ten in this order. Any left nil take
     * their true default.
     */
    public static void setFeatures(Object stormSky, Object profiles, Object hail, Object blizzard, Object windows,
                                    Object windshield, Object autoWipers, Object lightningShadows, Object snowCover, Object farWeather) {
        Settings.stormSky = bool(stormSky, true);
        Settings.profiles = bool(profiles, true);
        Settings.hail = bool(hail, true);
        Settings.blizzard = bool(blizzard, true);
        Settings.windows = bool(windows, true);
        Settings.windshield = bool(windshield, true);
        Settings.autoWipers = bool(autoWipers, true);
        Settings.lightningShadows = bool(lightningShadows, true);
        Settings.snowCover = bool(snowCover, true);
        Settings.farWeather = bool(farWeather, true);
        // A mode below zero is the automatic wiper mode. Once autoWipers is disabled that mode is
        // no longer reachable through cycleWipers, so it is reset to off.
        if (!Settings.autoWipers && Screen.wiperMode < 0) {
            Screen.wiperMode = 0;
        }
    }

    public static void setLightFeatures(Object weatherLights) {
        Settings.weatherLights = bool(weatherLights, true);
    }

    public static void setUsePack(Object usePack) {
        Settings.usePack = bool(usePack, true);
    }

    public static void setPackFollows(Object packFollows) {
        Settings.packFollows = bool(packFollows, true);
    }

    public static void setFootprints(Object footprints) {
        Settings.footprints = bool(footprints, true);
    }

    public static void setWinter(Object playerSnow, Object carSnow, Object snowDrifts, Object tracks) {
        Settings.playerSnow = bool(playerSnow, true);
        Settings.carSnow = bool(carSnow, true);
        Settings.snowDrifts = bool(snowDrifts, true);
        Settings.tracks = bool(tracks, true);
    }

    public static void setWater(Object water, Object wetPlayers, Object wetCars, Object steam) {
        Settings.water = bool(water, true);
        Settings.wetPlayers = bool(wetPlayers, true);
        Settings.wetCars = bool(wetCars, true);
        Settings.steam = bool(steam, true);
    }

    public static String takeFootprints() {
        return Footprints.takeOwn();
    }

    public static String takeMarks() {
        return Footprints.takeMarks();
    }

    /**
     * Non-string data returns 0.0 without calling Footprints. A non-string sourceId is passed as
     * null, and a missing worldAge becomes 0.
     */
    public static Double addMarks(Object sourceId, Object data, Object worldAge) {
        if (!(data instanceof String)) return 0.0;
        String from = sourceId instanceof String ? (String) sourceId : null;
        return (double) Footprints.addMarksFromServer(from, (String) data, (float) num(worldAge, 0.0));
    }

    public static Double addFootprints(Object sourceId, Object data, Object worldAge) {
        if (!(data instanceof String)) return 0.0;
        String from = sourceId instanceof String ? (String) sourceId : null;
        return (double) Footprints.addFromServer(from, (String) data, (float) num(worldAge, 0.0));
    }

    public static Double footprintsMade() {
        return (double) Footprints.made;
    }

    public static void setWeatherHalfRes(Object halfRes) {
        Settings.weatherHalfRes = bool(halfRes, true);
    }

    /**
     * With autoWipers on, the cycle is -1 (automatic) → 0 → 1 → 2 → -1. With it off, the cycle is
     * 0 → 1 → 2 → 0, and any negative mode restarts at 0. The label returned matches the new mode.
     */
    public static String cycleWipers() {
        int next;
        int mode = Screen.wiperMode;
        if (Settings.autoWipers) {
            next = mode == -1 ? 0 : mode == 2 ? -1 : mode + 1;
        } else {
            next = mode >= 2 || mode < 0 ? 0 : mode + 1;
        }
        Screen.wiperMode = next;
        return next == -1 ? "Wipers: automatic" : next == 0 ? "Wipers: off"
                : next == 1 ? "Wipers: slow" : "Wipers: fast";
    }

    public static Boolean inVehicle() {
        return Screen.inCar;
    }

    public static void setSynced(Object wetness, Object snowCover, Object sinceRain, Object worldAge) {
        // Each value is clamped before reaching Sync: wetness to 0..1, snow cover to 0..4, and
        // hours since rain to 0..48, defaulting to 48 when missing. worldAge passes through
        // unclamped as a double.
        Sync.set((float) Math.max(0.0, Math.min(1.0, num(wetness, 0.0))),
                (float) Math.max(0.0, Math.min(4.0, num(snowCover, 0.0))),
                (float) Math.max(0.0, Math.min(48.0, num(sinceRain, 48.0))),
                num(worldAge, 0.0));
    }

    public static void setSyncedWater(Object waterDepth) {
        double depth = num(waterDepth, -1.0);
        // A negative or missing depth is kept as the -1 sentinel instead of being clamped to zero.
        // Other depths are capped at 3, so 5 becomes 3.
        Sync.setWater(depth < 0.0 ? -1.0F : (float) Math.min(3.0, depth));
    }

    /**
     * Cover, water and wetness are clamped here exactly as in setSynced and setSyncedWater, but a
     * missing waterDepth becomes 0 rather than the -1 sentinel.
     */
    public static void setSyncedArea(Object x, Object z, Object radius, Object snowCover, Object waterDepth, Object wetness) {
        float cover = (float) Math.max(0.0, Math.min(4.0, num(snowCover, 0.0)));
        float water = (float) Math.max(0.0, Math.min(3.0, num(waterDepth, 0.0)));
        float wet = (float) Math.max(0.0, Math.min(1.0, num(wetness, 0.0)));
        float r = (float) num(radius, 0.0);
        // Only a positive radius records the area in Sync. A zero, negative or missing radius
        // skips Sync entirely and applies the values to the whole grid below.
        if (r > 0.0F) {
            float ax = (float) num(x, 0.0);
            float az = (float) num(z, 0.0);
            Sync.setArea(ax, az, r, cover, water, wet);
            GroundGrid.areaCorrect(ax, az, r, cover, water, wet);
        } else {
            // No area given: correct the whole ground grid.
            GroundGrid.areaCorrect(-1.0e9F, -1.0e9F, 2.0e9F, cover, water, wet);
        }
    }

    public static void setSky(Object nightSky, Object skyEvents, Object skyTraffic, Object skyOptics, Object stormLights) {
        Settings.nightSky = bool(nightSky, true);
        Settings.skyEvents = bool(skyEvents, true);
        Settings.skyTraffic = bool(skyTraffic, true);
        Settings.skyOptics = bool(skyOptics, true);
        Settings.stormLights = bool(stormLights, true);
    }

    public static void skyEvent(Object code, Object worldAge) {
        // The code is truncated to an int, so 2.9 becomes event 2. The worldAge is truncated to a
        // long and defaults to 1 when missing.
        Sky.force((int) num(code, 0.0), (long) num(worldAge, 1.0));
    }

    public static void meteorite(Object bearing, Object worldAge, Object key) {
        Sky.meteorite((float) num(bearing, 0.0), (float) num(worldAge, 0.0), (long) num(key, 1.0));
    }

    public static void stElmo(Object charge) {
        Sky.charge((float) num(charge, 5.0));
    }

    public static void setComet(Object phase, Object epoch) {
        // The phase keeps its double precision and defaults to -1 when missing. Only the epoch is
        // truncated to a long.
        Sky.comet(num(phase, -1.0), (long) num(epoch, 1.0));
    }

    public static double worldDays() {
        // Any Throwable from the game clock, including errors before the world exists, yields 0.0
        // days instead of propagating to Lua.
        try {
            return GameTime.getInstance().getWorldAgeDaysSinceBegin();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static void setShadows(Object softShadows, Object contactShadows, Object leafShadows) {
        Settings.softShadows = bool(softShadows, true);
        Settings.contactShadows = bool(contactShadows, true);
        Settings.leafShadows = bool(leafShadows, true);
    }

    public static void setGroundMap(Object groundMap) {
        Settings.groundMap = bool(groundMap, true);
    }

    public static String groundSave() {
        return GroundGrid.save();
    }

    public static Boolean groundLoad(Object data) {
        // Non-string data returns false without calling GroundGrid.load.
        return data instanceof String && GroundGrid.load((String) data);
    }

    public static void setStandingWater(Object depth) {
        // The clamped depth is kept in Storm.pendingWater and the same value is pushed to every
        // ground grid cell. setSnowCover below follows the same pattern for cover.
        Storm.pendingWater = (float) Math.max(0.0, Math.min(3.0, num(depth, 0.0)));
        GroundGrid.setAll(1, Storm.pendingWater);
    }

    public static void forceHail(Object seconds) {
        // Duration in seconds, clamped to 0..1800, with 60 when missing.
        Storm.forcedHail = (float) Math.max(0.0, Math.min(1800.0, num(seconds, 60.0)));
    }

    public static void setSnowCover(Object cover) {
        Storm.pendingCover = (float) Math.max(0.0, Math.min(4.0, num(cover, 0.0)));
        GroundGrid.setAll(0, Storm.pendingCover);
    }

    /**
     * When the season is unavailable or throws, dawn 6 and dusk 20 are used, and a rainbow cutoff
     * altitude of 14 degrees is applied.
     */
    public static Double rainbowHour() {
        float dawn = 6.0F;
        float dusk = 20.0F;
        try {
            ErosionSeason season = ClimateManager.getInstance().getSeason();
            if (season != null) {
                dawn = season.getDawn();
                dusk = season.getDusk();
            }
        } catch (Throwable ignored) {
        }
        return (double) rainbowHour(dawn, dusk, 14.0F);
    }

    /**
     * Returns the first hour after midday when a modelled sun falls to altitudeDeg. The day is
     * widened by a twilight allowance: with dawn 6 and dusk 20 it is (24 − 14) / 6 ≈ 1.67, giving
     * first ≈ 4.33 and last ≈ 21.67. If dusk is not after dawn, the allowance is 0.
     */
    static float rainbowHour(float dawn, float dusk, float altitudeDeg) {
        float blueAllowance = dusk > dawn ? (24.0F - (dusk - dawn)) / 6.0F : 0.0F;
        float first = dawn - blueAllowance;
        float last = dusk + blueAllowance;
        float wanted = (float) Math.toRadians(altitudeDeg);
        float solar = (float) Math.toRadians(64.0);
        // The scan starts at the midpoint, 13.0 in the example, where the sine term is 1 and
        // altitude peaks at 64 degrees. It then steps one game minute at a time. The 0.65/0.35
        // blend drops to 14 degrees at about hour 20.0. Math.max(1, ...) stops a zero-length day
        // from dividing by zero.
        for (float hour = (first + last) * 0.5F; hour <= last; hour += 1.0F / 60.0F) {
            float day = (float) Math.sin(Math.PI * (hour - first) / Math.max(1.0F, last - first));
            float altitude = solar * (0.65F * day + 0.35F * day * day);
            if (altitude <= wanted) return Math.min(23.9F, hour);
        }
        // Reached only when the scan never drops below the target. Both results are capped at 23.9
        // so the hour stays within the day.
        return Math.min(23.9F, last - 1.0F);
    }

    public static void forceRainbow(Object seconds) {
        // Rainbow duration in seconds, clamped to 0..600, with 120 when missing. forceApproach
        // below takes its hours unclamped.
        Ambient.forcedRainbow = (float) Math.max(0.0, Math.min(600.0, num(seconds, 120.0)));
    }

    public static void forceApproach(Object hours) {
        Skies.force((float) num(hours, 120.0));
    }

    public static Double reloadProfiles() {
        // Reloads the profiles first, so the count returned reflects the fresh load.
        Profiles.load();
        return (double) Profiles.count;
    }

    public static void setWetness(Object wetness) {
        Storm.wetness = (float) Math.max(0.0, Math.min(1.0, num(wetness, 0.0)));
    }

    public static void setSinceRain(Object sinceRain) {
        // Besides setting Storm.sinceRain directly, the value and a nanoTime stamp are stored as
        // pending. This lets Storm know when the value was set. The clamp is 0..48 hours, with 48
        // when missing.
        float hours = (float) Math.max(0.0, Math.min(48.0, num(sinceRain, 48.0)));
        Storm.sinceRain = hours;
        Storm.pendingSince = System.nanoTime();
        Storm.pendingSinceRain = hours;
    }

    /**
     * Fills a table supplied by the Lua caller and returns false only when the table is null.
     * rawset bypasses any metatable on that table. Float and int fields are widened to double
     * because Lua numbers are doubles.
     */
    public static Boolean getState(KahluaTable out) {
        if (out == null) return false;
        out.rawset("enabled", Settings.enabled);
        out.rawset("active", Storm.active);
        out.rawset("className", Storm.className());
        out.rawset("class", (double) Storm.stormClass);
        out.rawset("storm", (double) Storm.storm);
        out.rawset("thunderstorm", Storm.thunderstorm);
        out.rawset("precip", (double) Storm.precip);
        out.rawset("rain", (double) Storm.rain);
        out.rawset("snow", (double) Storm.snow);
        out.rawset("vpRain", (double) Storm.vpRain);
        out.rawset("vpSnow", (double) Storm.vpSnow);
        out.rawset("wetness", (double) Storm.wetness);
        out.rawset("vpWet", (double) Storm.vpWet);
        out.rawset("puddles", (double) Storm.puddles);
        out.rawset("haze", (double) Storm.haze);
        out.rawset("shadowSpread", (double) Shadows.spread);
        out.rawset("shadowWeaken", (double) Shadows.weaken);
        out.rawset("shadowFade", (double) Shadows.fade);
        out.rawset("moonLit", (double) Shadows.moonLit);
        out.rawset("sky", Sky.summary()
                + (SkyInject.skies > 0 ? "" : "  (sky shader not changed)"));
        // The four shadow counters are joined with slashes, for example "2/1/0/3".
        out.rawset("shadowFiles", Shadows.sunFiles + "/" + Shadows.filters
                + "/" + Shadows.contacts + "/" + Shadows.crowns);
        out.rawset("vpFogEnd", (double) Storm.vpFogEnd);
        out.rawset("vpMist", (double) Storm.vpMist);
        out.rawset("windX", (double) Storm.windX);
        out.rawset("windZ", (double) Storm.windZ);
        out.rawset("windSpeed", (double) Storm.windSpeed);
        out.rawset("vpWindX", (double) Storm.vpWindX);
        out.rawset("vpWindZ", (double) Storm.vpWindZ);
        out.rawset("gust", (double) Storm.gust);
        out.rawset("cloud", (double) Storm.cloud);
        out.rawset("humidity", (double) Storm.humidity);
        out.rawset("temperature", (double) Storm.temperature);
        out.rawset("sinceRain", (double) Storm.sinceRain);
        out.rawset("worldFlash", (double) Strikes.worldFlash);
        out.rawset("cloudFlash", (double) Strikes.cloudFlash);
        out.rawset("strikes", (double) Strikes.strikes);
        out.rawset("cloudFlashes", (double) Strikes.cloudFlashes);
        out.rawset("lastStrikeClass", (double) Strikes.lastClass);
        out.rawset("lastStrikeDistance", (double) Strikes.lastDistance);
        out.rawset("thunderPlayed", (double) Thunder.played);
        out.rawset("thunderPending", (double) Thunder.pending());
        out.rawset("shaderPrograms", (double) ShaderApi.programs);
        out.rawset("pack", VP.packName());
        out.rawset("iris", VP.irisDrawn());
        out.rawset("firstPerson", VP.firstPerson());
        out.rawset("thirdPerson", VP.thirdPerson());
        out.rawset("view", VP.viewEnabled());
        out.rawset("feedOk", VP.sceneOk && !Storm.failed());
        out.rawset("tuningOk", VP.tuningOk);
        out.rawset("flashOk", VP.daylightOk);
        out.rawset("uniformsOk", VP.uniformsOk);
        out.rawset("frames", (double) Storm.frames);
        out.rawset("particles", (double) Ambient.drawnCount);
        out.rawset("drips", (double) Ambient.emitters);
        out.rawset("rainbow", (double) Ambient.rainbow);
        out.rawset("fogBank", (double) Ambient.fogBank);
        out.rawset("urban", (double) Ambient.urban);
        out.rawset("bolts", (double) Ambient.boltCount);
        out.rawset("detailsOk", !AmbientDraw.failed() && !Ambient.failed());
        out.rawset("blizzardSevere", (double) Storm.blizzardSevere);
        out.rawset("hail", (double) Storm.hail);
        out.rawset("approach", (double) Skies.approach);
        out.rawset("hoursAhead", (double) Skies.hoursAhead);
        out.rawset("cells", (double) Skies.cells);
        out.rawset("profile", Profiles.active);
        out.rawset("profiles", (double) Profiles.count);
        out.rawset("windows", (double) Windows.found);
        out.rawset("glassDrawn", (double) AmbientDraw.glassDrawn);
        out.rawset("carMist", (double) Screen.carMist);
        out.rawset("eyeSky", (double) Storm.eyeSky);
        out.rawset("inCar", Screen.inCar);
        out.rawset("wipers", (double) Screen.wipers());
        out.rawset("vehicleGlass", VehicleGlass.injected > 0 && !VehicleGlass.failed());
        out.rawset("shadowing", Strikes.shadowing);
        out.rawset("snowCover", (double) Storm.snowCover);
        // Takes the larger of the storm's snow depth and the ground grid's near cover divided by
        // 4. For example, nearCover 2 gives 0.5. The grid term counts only while the grid is on.
        out.rawset("snowDepth", (double) Math.max(Storm.snowDepth,
                GroundGrid.on() ? GroundGrid.nearCover / 4.0F : 0.0F));
        out.rawset("puddleCover", (double) Storm.puddleCover);
        out.rawset("waterDepth", (double) Storm.waterDepth);
        out.rawset("waterDrawn", AmbientDraw.waterDrawn);
        out.rawset("groundMap", GroundGrid.on());
        out.rawset("bedDrawn", AmbientDraw.bedDrawn);
        out.rawset("wadeDrawn", AmbientDraw.wadeDrawn);
        out.rawset("groundMaxCover", (double) GroundGrid.maxCover);
        out.rawset("groundMaxPuddles", (double) GroundGrid.maxPuddles);
        out.rawset("groundFixes", (double) GroundGrid.corrections);
        out.rawset("marksSent", (double) Footprints.marksSent);
        out.rawset("marksGot", (double) Footprints.marksGot);
        out.rawset("wetOnYou", (double) PlayerSnow.localWet);
        out.rawset("shelters", (double) Tracks.shelters);
        out.rawset("farSnow", (double) SnowInject.far);
        out.rawset("playerSnowOn", SnowInject.players > 0 && !PlayerSnow.failed());
        out.rawset("carSnowOn", VehicleGlass.carSnowOn());
        out.rawset("onYou", (double) PlayerSnow.localSnow);
        out.rawset("driftWalls", (double) SnowDrifts.walls);
        out.rawset("driftDoors", (double) SnowDrifts.entries);
        out.rawset("tyres", (double) Tracks.tyres);
        out.rawset("imprints", (double) Tracks.imprints);
        // A NaN ground temperature is reported as 0.0 so Lua receives a plain number.
        out.rawset("groundTemp", Float.isNaN(Storm.groundTemp) ? 0.0 : (double) Storm.groundTemp);
        out.rawset("drift", (double) Ambient.driftAmount);
        out.rawset("fogStorm", (double) Storm.fogStorm);
        out.rawset("synced", (double) Sync.received);
        out.rawset("rainSheets", (double) Storm.rainSheets);
        out.rawset("coverDrawn", AmbientDraw.coverDrawn);
        out.rawset("farWeather", WeatherVeil.drawn);
        // True only when the setting is on and the weather lights report active weather.
        out.rawset("weatherLights", Settings.weatherLights && WeatherLights.weather());
        out.rawset("glowLamps", (double) WeatherLights.lamps);
        out.rawset("glowBeams", (double) WeatherLights.beams);
        out.rawset("farWeatherOk", VP.targetsOk && !WeatherVeil.failed());
        out.rawset("rainbowForced", Ambient.rainbowForced);
        return true;
    }

    /**
     * Converts a Lua value to a double. Numbers convert directly, Booleans become 1 or 0, and
     * anything else is parsed from its string form, so "1.5" gives 1.5. Null or an unparsable
     * string such as "abc" returns the fallback.
     */
    private static double num(Object value, double fallback) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1.0 : 0.0;
        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Strings are not parsed here, so even the string "false" yields the fallback. Any non-zero
     * number is true.
     */
    private static boolean bool(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0.0;
        return fallback;
    }

    private static int clampInt(double value, int min, int max) {
        // Math.round gives a long, which is clamped before the int cast. With min 0 and max 3, a
        // value of 2.5 rounds to 3 and a value of -0.4 rounds to 0.
        return (int) Math.max(min, Math.min(max, Math.round(value)));
    }
}
