package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;

/** The scene feed: eased sky values, the held light's profile and tint, the player's movement. */
class TLFeedTest {
    /**
     * Read once, so restore can give the player back the torch held when the class loaded.
     */
    private static final IsoPlayer P = Host.player();
    private static final InventoryItem TORCH = P.primaryHandItem;

    @AfterEach
    void restore() {
        P.primaryHandItem = TORCH;
        P.x = 100.5f;
        P.y = 100.5f;
        P.sprinting = false;
        GameTime.getInstance().timeOfDay = 12f;
        Host.defaults();
    }

    static InventoryItem lit(String type) {
        InventoryItem item = new InventoryItem(type);
        item.torchCone = true;
        item.activated = true;
        item.lightStrength = 1.5f;
        return item;
    }

    @Test
    void feedEasesTheSkyAndReadsTheHeldLightAndTheWalk() {
        Host.weather(0.3f, false, 15f, 0f, 0f);
        GameTime clock = GameTime.getInstance();
        clock.month = 6;
        clock.day = 14;
        clock.timeOfDay = 20f; // a July evening, the sun low, in a light rain
        P.x = 100.5f;
        Host.lua("VTLJ", "registerItemLight", "TL.Candle", 2000.0, "hand");
        P.primaryHandItem = lit("TL.Candle");
        P.sprinting = true;
        // Each eased value starts away from where the scene leads it, so a second of easing shows.
        TLFeed.overcast = 0f;
        TLFeed.night = 1f;
        TLFeed.golden = 0f;
        TLFeed.wet = 0f;
        long t0 = System.nanoTime(), last = t0;
        // One second of wall-clock time, however many frames that takes.
        for (long now = t0; now - t0 < 1_000_000_000L; now = System.nanoTime()) {
            // sprinting north at 3 squares a second of the frame time, which the feed takes as a quarter second at most
            P.y -= 3f * Math.min(0.25f, (now - last) * 1e-9f);
            last = now;
            Host.run(0);
        }
        KahluaTable s = Host.state("VTLJ");
        // eased toward the scene, not snapped: overcast toward 0.45, night toward 0.08, wetness toward 0.45
        assertTrue(Host.num(s, "overcast") > 0.03 && Host.num(s, "overcast") < 0.3, "overcast " + s);
        assertTrue(Host.num(s, "night") > 0.3 && Host.num(s, "night") < 0.9, "night " + s);
        assertTrue(Host.num(s, "golden") > 0.02 && Host.num(s, "golden") < 0.5, "golden " + s);
        assertTrue(Host.num(s, "wet") > 0.05 && Host.num(s, "wet") < 0.4, "wet " + s);
        // the registered profile: 2000 K, warm
        assertEquals("hand", s.rawget("lightMode"));
        assertEquals(2000.0, Host.num(s, "kelvin"));
        // The 2000 K profile raises red, lowers blue and keeps green under red.
        assertTrue(TLFeed.tintR > 1.1f && TLFeed.tintB < 0.8f && TLFeed.tintG < TLFeed.tintR);
        // Speed follows wall-clock frame times, so 0.8 either side of 3 is allowed.
        assertEquals(3.0, Host.num(s, "speed"), 0.8);
        assertEquals(Boolean.TRUE, s.rawget("sprinting"));
    }

    @Test
    void aJumpTooFastToWalkCountsAsStandingStill() {
        Host.weather(0f, false, 15f, 0f, 0f);
        Host.run(0.1);
        // Zeroed first, so any speed left afterwards can only come from the jump.
        TLFeed.speed = 0f;
        P.y = 110.5f; // ten squares in one frame: a teleport
        Host.run(0);
        assertEquals(0f, TLFeed.speed, 0.01f);
    }
}
