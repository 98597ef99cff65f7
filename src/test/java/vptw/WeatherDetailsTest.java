package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.platform.GlProgram;
import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

/** World details, ambient amounts, the night sky, the far veil, windows, windshields, snowy players, shadows. */
class WeatherDetailsTest {
    /**
     * Every global the tests touch is put back here: wiper mode, clock, date, forced sky events
     * and rainbow. The next test then starts from the defaults.
     */
    @AfterEach
    void back() {
        Screen.wiperMode = -1;
        GameTime.getInstance().timeOfDay = 12f;
        GameTime.getInstance().month = 6;
        GameTime.getInstance().day = 0;
        Host.defaults();
        Host.lua("VTWJ", "stElmo", 0.0);
        Host.lua("VTWJ", "setComet", -1.0, 1.0);
        Host.lua("VTWJ", "forceRainbow", 0.0);
        Host.back();
    }

    private static double st(String key) {
        return Host.num(Host.state("VTWJ"), key);
    }

    private static float[] uniform(String program, String name) {
        return GlProgram.named(program).value(name);
    }

    /** Snow cover drawn over the world, then wet ground and the rain's ripples. */
    @Test
    void worldDetailsDrawn() {
        Host.weather(0.6f, true, -5, 0.2f, 0f);
        Host.lua("VTWJ", "setSnowCover", 1.0);
        // Cleared first, so the flag can only be true if snow cover is drawn during these 30
        // frames.
        AmbientDraw.coverDrawn = false;
        Host.frames(30);
        assertEquals(Boolean.TRUE, Host.state("VTWJ").rawget("coverDrawn"));

        Host.lua("VTWJ", "setSnowCover", 0.0);
        Host.weather(0.8f, false, 12, 0f, 0f);
        AmbientDraw.waterDrawn = false;
        // Zeroed with the water flag, so the particle count checked below comes only from the rain
        // frames.
        Ambient.drawnCount = 0;
        Host.frames(24);
        KahluaTable s = Host.state("VTWJ");
        assertEquals(Boolean.TRUE, s.rawget("waterDrawn"));
        assertTrue(Host.num(s, "particles") > 0);
    }

    /** A forced rainbow, the hour a rainbow can be seen, and the drips off the house's eaves. */
    @Test
    void ambientAmounts() {
        Host.weather(0f, false, 15, 0f, 0f);
        Host.lua("VTWJ", "forceRainbow", 5.0);
        Host.run(0.7);
        KahluaTable s = Host.state("VTWJ");
        assertEquals(Boolean.TRUE, s.rawget("rainbowForced"));
        assertTrue(Host.num(s, "rainbow") > 0.1);
        assertTrue(Host.num(s, "drips") > 0 && Host.num(s, "urban") > 0);
        // Lua numbers come back as Double, so the cast cannot be to float.
        double hour = (double) Host.lua("VTWJ", "rainbowHour");
        assertTrue(hour > 13.5 && hour < 21, "" + hour);
    }

    /** At night a satellite, a meteorite, a comet and St Elmo's fire asked for from Lua show in the sky shader. */
    @Test
    void nightSkyEvents() {
        Host.calm();
        GameTime.getInstance().timeOfDay = 23f;
        Host.lua("VTWJ", "skyEvent", 3.0, 4800.0);
        Host.lua("VTWJ", "meteorite", 90.0, 0.0, 5.0);
        Host.lua("VTWJ", "setComet", 0.5, 7.0);
        Host.lua("VTWJ", "stElmo", 30.0);
        Host.run(0.5);
        String sky = (String) Host.state("VTWJ").rawget("sky");
        assertTrue(sky.startsWith("on") && sky.contains("satellites 1") && sky.contains("fireballs 1"), sky);
        assertTrue(uniform("sky.frag", "uTWObjCount")[0] >= 1);
        // The comet's fourth component carries the 0.5 passed as setComet's first argument.
        assertEquals(0.5f, uniform("sky.frag", "uTWComet")[3], 1e-6f);
        assertTrue(Sky.elmo > 0);
        // the moon in the earth's shadow on 29 November 1993 at 1:26 in the night, eastern time
        GameTime.getInstance().month = 10;
        // Month and day count from zero, so 10 and 28 are the date in the comment above; 1.43 h is
        // 1 h 25.8 min.
        GameTime.getInstance().day = 28;
        GameTime.getInstance().timeOfDay = 1.43f;
        Host.frames(1);
        sky = (String) Host.state("VTWJ").rawget("sky");
        assertFalse(sky.contains("eclipse none"), sky);
    }

    /** Heavy rain draws the far veil, with the lamps glowing in it. */
    @Test
    void farWeatherVeil() {
        Host.weather(0.9f, false, 15, 0.6f, 0f);
        WeatherVeil.drawn = false;
        Host.frames(48);
        KahluaTable s = Host.state("VTWJ");
        assertEquals(Boolean.TRUE, s.rawget("farWeather"));
        assertEquals(Boolean.TRUE, s.rawget("weatherLights"));
        assertTrue(Host.num(s, "glowLamps") >= 1);
    }

    /** Indoors in the rain the house's window is found and its glass drawn. */
    @Test
    void rainOnWindows() {
        IsoPlayer p = Host.player();
        // The .5 offsets put the player at the centre of a square, inside the house.
        p.x = 105.5f;
        p.y = 100.5f;
        Host.weather(0.8f, false, 15, 0f, 0f);
        AmbientDraw.glassDrawn = 0;
        Host.frames(48);
        assertEquals(1.0, st("windows"));
        assertTrue(st("glassDrawn") >= 1);
    }

    /** In the car in the rain: automatic wipers, cycled by hand, and a wet coat on the body. */
    @Test
    void windshieldAndWipers() {
        IsoPlayer p = Host.player();
        BaseVehicle car = IsoWorld.instance.getCell().getVehicles().get(0);
        p.vehicle = car;
        p.x = car.x;
        p.y = car.y;
        Host.weather(0.8f, false, 10, 0f, 0f);
        Host.frames(30);
        assertEquals(Boolean.TRUE, Host.lua("VTWJ", "inVehicle"));
        // Index 1 holds the wiper mode: 2 while automatic in rain, 0 off, 1 slow. Each cycleWipers
        // call steps one mode along and returns its label.
        assertEquals(2f, uniform("vehicle_glass.frag", "uVTWG_Car")[1]);
        assertTrue(uniform("vehicle_gbuffer.frag", "uVTWS_Car")[2] > 0);
        assertEquals("Wipers: off", Host.lua("VTWJ", "cycleWipers"));
        // A changed mode reaches the uniform only after frames are drawn.
        Host.frames(6);
        assertEquals(0f, uniform("vehicle_glass.frag", "uVTWG_Car")[1]);
        assertEquals("Wipers: slow", Host.lua("VTWJ", "cycleWipers"));
        Host.frames(6);
        assertEquals(1f, uniform("vehicle_glass.frag", "uVTWG_Car")[1]);
        assertEquals(1.0, st("wipers"));
    }

    /** Snow settles on the player and the crawler (handed to the character shader), rain soaks the player. */
    @Test
    void snowAndWetOnCharacters() {
        Host.weather(0.8f, true, -5, 0f, 0f);
        Host.lua("VTWJ", "reset");
        Host.lua("VTWJ", "setSnowCover", 1.0);
        Host.frames(36);
        assertTrue(st("onYou") > 0);
        float[] stands = uniform("model.vert", "uTWPlayers");
        int n = (int) uniform("model.vert", "uTWPlayerCount")[0];
        boolean zombie = false;
        // Four floats per figure; a fourth value above 2.3 is taken as the crawler's.
        for (int i = 0; i < n; i++) zombie |= stands[i * 4 + 3] > 2.3f;
        assertTrue(zombie);

        Host.lua("VTWJ", "setSnowCover", 0.0);
        Host.weather(0.8f, false, 15, 0f, 0f);
        Host.frames(24);
        assertTrue(st("wetOnYou") > 0);
    }

    /** Heavy rain softens and fades the sun's shadows; the contact and leaf shadows are fed. */
    @Test
    void weatherOnShadows() {
        Host.weather(0f, false, 15, 0f, 0f);
        Host.frames(12);
        // The clear-sky softness is the baseline. Heavy rain must raise it by more than 0.3, and
        // push component 3 under 50.
        float clear = uniform("lib/sun.glsl", "uTWShadow")[2];
        Host.weather(0.9f, false, 15, 0.5f, 0f);
        Host.frames(24);
        float[] sun = uniform("lib/sun.glsl", "uTWShadow");
        assertTrue(sun[2] > clear + 0.3f && sun[3] < 50f);
        assertTrue(uniform("light.frag", "uTWContact")[0] > 0);
        assertEquals(1f, uniform("lib/crown_shadow.glsl", "uTWLeaves")[0]);
    }

    /** Switched off: setShadows(false, false, false) takes the weather's softness, contact and leaf shadows away. */
    @Test
    void shadowsSwitchedOff() {
        Host.weather(0.9f, false, 15, 0.5f, 0f);
        Host.lua("VTWJ", "setShadows", false, false, false);
        Host.frames(12);
        float[] sun = uniform("lib/sun.glsl", "uTWShadow");
        assertEquals(0f, sun[0]);
        assertEquals(0f, sun[2]);
        assertEquals(0f, uniform("light.frag", "uTWContact")[0]);
        assertEquals(0f, uniform("lib/crown_shadow.glsl", "uTWLeaves")[0]);
    }
}
