package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import viewpoint.SceneDrawer;
import zombie.GameTime;
import zombie.SoundManager;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.weather.ClimateManager;
import zombie.iso.weather.ThunderStorm;

/** Lightning from the game's thunder events and cloud flashes, and the thunder heard after them. */
class WeatherLightningTest {
    /**
     * Clouds, weather and the clock are shared, so they are put back for the next test.
     */
    @AfterEach
    void back() {
        Host.defaults();
        ClimateManager.getInstance().getThunderStorm().getClouds().clear();
        Host.calm();
        GameTime.getInstance().timeOfDay = 12f;
    }

    /** A near strike at night flashes the world and the sky, throws lightning shadows and draws a bolt. */
    @Test
    void lightningStrike() {
        GameTime.getInstance().timeOfDay = 23f;
        ClimateManager c = Host.weather(0.8f, false, 20, 0.5f, 0f);
        c.thunderStorming = true;
        Host.lua("VTWJ", "reset");
        Host.frames(2);
        float daylight = SceneDrawer.frame.scene.daylightR;
        int strikes = Strikes.strikes, bolts = Ambient.boltCount;
        IsoPlayer p = Host.player();
        c.getThunderStorm().enqueueThunderEvent((int) p.x + 150, (int) p.y, true, true, false);
        float flash = 0f, lit = 0f;
        boolean shadow = false;
        // The flash fades within frames, so the peak over six frames is what gets checked.
        for (int i = 0; i < 6; i++) {
            Host.frames(1);
            flash = Math.max(flash, Strikes.worldFlash);
            lit = Math.max(lit, SceneDrawer.frame.scene.daylightR);
            shadow |= Strikes.shadowing;
        }
        assertEquals(strikes + 1, Strikes.strikes);
        assertEquals(0, Strikes.lastClass);
        assertTrue(flash > 0.03f && lit > daylight + 0.01f && shadow);
        assertEquals(bolts + 1, Ambient.boltCount);
    }

    /** A cloud flash of the game's thunderstorm, 600 squares off, is heard 1.75 s later (not before), toward it, at the thunder volume. */
    @Test
    void thunderAfterTheFlash() {
        ClimateManager c = Host.weather(1f, false, 20, 1f, 0f);
        c.thunderStorming = true;
        IsoPlayer p = Host.player();
        c.getThunderStorm().getClouds().add(new ThunderStorm.ThunderCloud(p.x, p.y, 1f, 0.9f));
        Host.lua("VTWJ", "reset"); // the storm at its strength from the first frame
        int played = Thunder.played, sounds = SoundManager.instance.played.size(), flashes = Strikes.cloudFlashes;
        // the storm flashes in its clouds in about one half-second slot of twenty
        for (long end = System.nanoTime() + 120_000_000_000L; Strikes.cloudFlashes == flashes && System.nanoTime() < end; ) Host.frames(1);
        // The wait above is bounded at 120 s of wall time, so a storm that never flashes fails
        // instead of hanging.
        long flashed = System.nanoTime();
        assertEquals(flashes + 1, Strikes.cloudFlashes);
        assertEquals(1.0, Host.num(Host.state("VTWJ"), "thunderPending"));
        // Steps back from the current half-second slot to the latest one whose roll passed the
        // flash chance. At a storm of 1 that chance is 0.5 × 0.12 = 0.06.
        long slot = (long) Math.floor(Sync.seconds() / 0.5);
        while (!(Strikes.slotRand(slot, 0) < 0.5f * (0.12f * Math.max(0.25f, Storm.storm)))) slot--;
        // played 24 squares from the player toward the flash, on a square the game has loaded
        double toward = Strikes.slotRand(slot, 20) * 6.2831855f;
        // The direction is slot roll 20 turned to radians; the square is 24 squares along it.
        IsoGridSquare at = IsoWorld.instance.getCell().square((int) Math.floor(p.x + 24 * Math.cos(toward)), (int) Math.floor(p.y + 24 * Math.sin(toward)), 0);
        for (long end = flashed + 10_000_000_000L; Thunder.played == played && System.nanoTime() < end; ) Host.frames(1);
        // The 1.5 s bound leaves a margin below the 1.75 s delay.
        assertTrue(System.nanoTime() - flashed > 1_500_000_000L);
        assertEquals(played + 1, Thunder.played);
        assertEquals(sounds + 1, SoundManager.instance.played.size());
        SoundManager.Played heard = SoundManager.instance.played.get(sounds);
        // A roll of 0.5 gives 0.8 × (0.35 + 0.175) = 0.42.
        assertEquals(0.8f * (0.35f + 0.35f * Strikes.slotRand(slot, 24)), heard.volume(), 1e-5f);
        assertSame(at, heard.square());
    }

    /** Switched off: at thunder volume 0 a rumble plays nothing, and with lightning off a strike neither flashes nor bolts. */
    @Test
    void switchedOffPlaysAndFlashesNothing() {
        Host.weather(0f, false, 20, 0f, 0f);
        Host.lua("VTWJ", "reset");
        // Unlike the defaults elsewhere, the seventh argument is false (lightning off) and the
        // tenth is 0.0 (thunder volume 0).
        Host.lua("VTWJ", "setSettings", true, 2.0, 2.0, true, true, 2.0, false, 1.0, true, 0.0, false);
        IsoPlayer p = Host.player();
        int played = Thunder.played, sounds = SoundManager.instance.played.size(), bolts = Ambient.boltCount;
        Thunder.rumble(p.x + 100, p.y, 0f, 0.7f);
        ClimateManager.getInstance().getThunderStorm().enqueueThunderEvent((int) p.x + 150, (int) p.y, false, true, false);
        Host.frames(3);
        assertEquals(played, Thunder.played);
        assertEquals(sounds, SoundManager.instance.played.size());
        assertEquals(0.0, Host.num(Host.state("VTWJ"), "thunderPending"));
        assertEquals(0f, Strikes.worldFlash);
        assertEquals(bolts, Ambient.boltCount);
    }
}
