package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import zombie.GameTime;
import zombie.SoundManager;
import zombie.characters.IsoPlayer;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;

/** J13, J14: lightning from the game's thunder events and cloud flashes, and the thunder heard after them. */
class WeatherLightningTest {
    @AfterEach
    void back() {
        Host.defaults();
        ClimateManager.getInstance().getThunderStorm().getClouds().clear();
        Host.calm();
        GameTime.getInstance().timeOfDay = 12f;
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) Host.run(0);
    }

    /** J13: a near strike at night flashes the world and the sky, throws lightning shadows and draws a bolt. */
    @Test
    void lightningStrike() {
        GameTime.getInstance().timeOfDay = 23f;
        ClimateManager c = Host.weather(0.8f, false, 20, 0.5f, 0f);
        c.thunderStorming = true;
        Host.lua("VTWJ", "reset");
        frames(2);
        float daylight = SceneDrawer.frame.scene.daylightR;
        int strikes = Strikes.strikes, bolts = Ambient.boltCount;
        IsoPlayer p = Host.player();
        c.getThunderStorm().enqueueThunderEvent((int) p.x + 150, (int) p.y, true, true, false);
        float flash = 0f, lit = 0f;
        boolean shadow = false;
        for (int i = 0; i < 6; i++) {
            frames(1);
            flash = Math.max(flash, Strikes.worldFlash);
            lit = Math.max(lit, SceneDrawer.frame.scene.daylightR);
            shadow |= Strikes.shadowing;
        }
        assertEquals(strikes + 1, Strikes.strikes);
        assertEquals(0, Strikes.lastClass);
        assertTrue(flash > 0.03f && lit > daylight + 0.01f && shadow);
        assertEquals(bolts + 1, Ambient.boltCount);
    }

    /** J14: a cloud flash 600 squares off is heard 1.75 s later (not before), toward it, at the thunder volume. */
    @Test
    void thunderAfterTheFlash() throws Exception {
        ClimateManager c = Host.weather(0.5f, false, 20, 0.3f, 0f);
        Host.lua("VTWJ", "reset");
        Host.run(0.1);
        IsoPlayer p = Host.player();
        c.getThunderStorm().getClouds().add(new ThunderStorm.ThunderCloud(p.x, p.y, 1f, 0.9f));
        int played = Thunder.played, sounds = SoundManager.instance.played.size(), flashes = Strikes.cloudFlashes;
        Method flash = Strikes.class.getDeclaredMethod("cloudFlashAt", long.class);
        flash.setAccessible(true);
        flash.invoke(null, 23L);
        assertEquals(flashes + 1, Strikes.cloudFlashes);
        assertEquals(1.0, Host.num(Host.state("VTWJ"), "thunderPending"));
        Host.run(1.3);
        assertEquals(played, Thunder.played);
        Host.run(1.2);
        assertEquals(played + 1, Thunder.played);
        assertEquals(sounds + 1, SoundManager.instance.played.size());
        SoundManager.Played heard = SoundManager.instance.played.get(sounds);
        assertEquals(0.8f * (0.35f + 0.35f * Strikes.slotRand(23L, 24)), heard.volume(), 1e-5f);
        assertEquals(24.0, Math.hypot(heard.square().getX() + 0.5 - p.x, heard.square().getY() + 0.5 - p.y), 1.5);
    }

    /** Switched off: at thunder volume 0 a rumble plays nothing, and with lightning off a strike neither flashes nor bolts. */
    @Test
    void switchedOffPlaysAndFlashesNothing() {
        Host.weather(0f, false, 20, 0f, 0f);
        Host.lua("VTWJ", "reset");
        Host.lua("VTWJ", "setSettings", true, 2.0, 2.0, true, true, 2.0, false, 1.0, true, 0.0, false);
        IsoPlayer p = Host.player();
        int played = Thunder.played, sounds = SoundManager.instance.played.size(), bolts = Ambient.boltCount;
        Thunder.rumble(p.x + 100, p.y, 0f, 0.7f);
        ClimateManager.getInstance().getThunderStorm().enqueueThunderEvent((int) p.x + 150, (int) p.y, false, true, false);
        frames(3);
        assertEquals(played, Thunder.played);
        assertEquals(sounds, SoundManager.instance.played.size());
        assertEquals(0.0, Host.num(Host.state("VTWJ"), "thunderPending"));
        assertEquals(0f, Strikes.worldFlash);
        assertEquals(bolts, Ambient.boltCount);
    }
}
