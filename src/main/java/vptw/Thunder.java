package vptw;

import zombie.SoundManager;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;

/**
 * Thunder heard after the flash: each rumble waits for the sound's travel time, then plays at
 * the thunder volume from the flash's direction. The game's own thunder holds the rumbles back
 * for a moment, so two claps never land on top of each other.
 */
public final class Thunder {
    /** Speed of sound, m/s; a world square is a metre. */
    static final float SOUND_SPEED = 343F;
    private static final int KEPT = 16;
    /** Squares from the listener where a rumble is played, toward its flash. */
    private static final float NEAR = 24F;
    private static final float RADIUS = 120F;
    /** Seconds the rumbles hold back after the game's own thunder. */
    private static final float QUIET = 1.5F;
    private static final float[] rx = new float[KEPT], ry = new float[KEPT], wait = new float[KEPT], gain = new float[KEPT];
    private static final boolean[] queued = new boolean[KEPT];
    private static int next;
    private static float quiet;
    private static String sound = "thunder";
    private static volatile String vanillaName;
    private static volatile long vanillaAt;
    private static long vanillaSeen;
    private static boolean failed;
    public static volatile int played;

    /** Queues a rumble from a flash at x, y (world squares), distance squares away. */
    static void rumble(float x, float y, float distance, float strength) {
        if (failed)
            return;
        int slot = -1;
        for (int i = 0; i < KEPT && slot < 0; i++) {
            if (!queued[(next + i) % KEPT])
                slot = (next + i) % KEPT;
        }
        if (slot < 0)
            slot = next; // full: the oldest gives way
        next = (slot + 1) % KEPT;
        rx[slot] = x;
        ry[slot] = y;
        wait[slot] = Math.max(0F, distance) / SOUND_SPEED;
        // farther thunder is quieter and duller
        gain[slot] = Storm.clamp01(strength * (1F - 0.5F * Storm.smooth(600F, 6_000F, distance)));
        queued[slot] = true;
    }

    /** Plays the rumbles whose sound has arrived. */
    static void tick(float dtSec) {
        if (failed)
            return;
        if (quiet > 0F)
            quiet -= dtSec;
        for (int i = 0; i < KEPT; i++) {
            if (!queued[i])
                continue;
            wait[i] -= dtSec;
            if (wait[i] > 0F || quiet > 0F)
                continue;
            queued[i] = false;
            float volume = Settings.thunderVolume * gain[i];
            if (volume > 0.001F && play(rx[i], ry[i], volume))
                played++;
        }
    }

    private static boolean play(float x, float y, float volume) {
        try {
            IsoPlayer p = IsoPlayer.players[0];
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (p == null || cell == null)
                return false;
            float dx = x - p.getX(), dy = y - p.getY();
            float length = Math.max(1F, (float) Math.hypot(dx, dy));
            IsoGridSquare at = cell.getGridSquare((int) Math.floor(p.getX() + dx / length * NEAR),
                    (int) Math.floor(p.getY() + dy / length * NEAR), 0);
            if (at == null)
                at = p.getCurrentSquare();
            if (at == null)
                return false;
            SoundManager.instance.PlayWorldSound(sound, at, 0F, RADIUS, Math.min(1F, volume), false);
            return true;
        } catch (Throwable t) {
            failed = true;
            Log.error("thunder (switched off)", t);
            return false;
        }
    }

    /** The game's storm is about to play a thunder sound (game thread). */
    public static void vanillaNoise(Object storm, String soundName) {
        if (soundName == null)
            return;
        vanillaName = soundName;
        vanillaAt = System.nanoTime();
    }

    /** Notices the game's thunder: its sound is used from then on, and the rumbles hold back a moment. */
    static void watchVanilla() {
        long at = vanillaAt;
        if (at == vanillaSeen)
            return;
        vanillaSeen = at;
        if ((System.nanoTime() - at) * 0.000000001F < QUIET)
            quiet = QUIET;
        String name = vanillaName;
        if (name != null)
            sound = name;
    }

    /** Rumbles still on their way. */
    static int pending() {
        int n = 0;
        for (int i = 0; i < KEPT; i++) {
            if (queued[i])
                n++;
        }
        return n;
    }

    static void reset() {
        for (int i = 0; i < KEPT; i++)
            queued[i] = false;
        quiet = 0F;
        next = 0;
    }

    private Thunder() {
    }
}
