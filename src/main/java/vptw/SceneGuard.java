/*
 * Keeps a copy of the scene's weather values so that any of them that turn out not finite can be
 * put back. save must run before check within a frame, since check restores whatever the last save
 * stored. Values are grouped: a colour triple, the fog range, the wind pair and the sun's strength
 * with its direction are each restored as a whole when any member fails. The class logs a warning
 * for the first frame that needs a repair.
 */
package vptw;

import viewpoint.render.SceneData;

/**
 * Guards the scene values against NaN and infinity. Values that came out
 * not finite are put back to their value saved at the top of the frame,
 * and the first such frame is reported once.
 */
final class SceneGuard {
    //fogR,fogG,fogB, zenithR..zenithB, sunR..B, skyR..B, dayR..B,
    //fogStart,fogEnd, mist, rain,snow,wetGround, windX,windZ,
    //sunStrength,sunX,sunY,sunZ, lightning
    private static final float[] saved = new float[32];
    /**
     * Set on the first warning and never cleared, so the warning appears at most once per run
     * however many later frames need repairs.
     */
    private static boolean warned;

    /**
     * Copies 28 fields into slots 0 to 27, in the order the comment above the array lists them;
     * check reads the same slot numbers back.
     */
    static void save(SceneData d) {
        float[] s = saved;
        s[0] = d.fogR;
        s[1] = d.fogG;
        s[2] = d.fogB;
        s[3] = d.zenithR;
        s[4] = d.zenithG;
        s[5] = d.zenithB;
        s[6] = d.sunR;
        s[7] = d.sunG;
        s[8] = d.sunB;
        s[9] = d.skyR;
        s[10] = d.skyG;
        s[11] = d.skyB;
        s[12] = d.daylightR;
        s[13] = d.daylightG;
        s[14] = d.daylightB;
        s[15] = d.fogStart;
        s[16] = d.fogEnd;
        s[17] = d.mist;
        s[18] = d.rain;
        s[19] = d.snow;
        s[20] = d.wetGround;
        s[21] = d.windX;
        s[22] = d.windZ;
        s[23] = d.sunStrength;
        s[24] = d.sunX;
        s[25] = d.sunY;
        s[26] = d.sunZ;
        s[27] = d.lightning;
    }

    /**
     * Counts groups, not fields: if fogG is NaN and windX is infinite, the fog triple and the wind
     * pair are restored and bad ends at 2.
     */
    static void check(SceneData d) {
        float[] s = saved;
        int bad = 0;
        if (!ok(d.fogR) || !ok(d.fogG) || !ok(d.fogB)) {
            d.fogR = s[0];
            d.fogG = s[1];
            d.fogB = s[2];
            bad++;
        }
        if (!ok(d.zenithR) || !ok(d.zenithG) || !ok(d.zenithB)) {
            d.zenithR = s[3];
            d.zenithG = s[4];
            d.zenithB = s[5];
            bad++;
        }
        if (!ok(d.sunR) || !ok(d.sunG) || !ok(d.sunB)) {
            d.sunR = s[6];
            d.sunG = s[7];
            d.sunB = s[8];
            bad++;
        }
        if (!ok(d.skyR) || !ok(d.skyG) || !ok(d.skyB)) {
            d.skyR = s[9];
            d.skyG = s[10];
            d.skyB = s[11];
            bad++;
        }
        if (!ok(d.daylightR) || !ok(d.daylightG) || !ok(d.daylightB)) {
            d.daylightR = s[12];
            d.daylightG = s[13];
            d.daylightB = s[14];
            bad++;
        }
        // Start and end are restored together so the fog range never mixes a new end with an old
        // start.
        if (!ok(d.fogStart) || !ok(d.fogEnd)) {
            d.fogStart = s[15];
            d.fogEnd = s[16];
            bad++;
        }
        if (!ok(d.mist)) {
            d.mist = s[17];
            bad++;
        }
        if (!ok(d.rain)) {
            d.rain = s[18];
            bad++;
        }
        if (!ok(d.snow)) {
            d.snow = s[19];
            bad++;
        }
        if (!ok(d.wetGround)) {
            d.wetGround = s[20];
            bad++;
        }
        if (!ok(d.windX) || !ok(d.windZ)) {
            d.windX = s[21];
            d.windZ = s[22];
            bad++;
        }
        // Strength and direction go back as one group, so one bad component replaces all four
        // values.
        if (!ok(d.sunStrength) || !ok(d.sunX) || !ok(d.sunY) || !ok(d.sunZ)) {
            d.sunStrength = s[23];
            d.sunX = s[24];
            d.sunY = s[25];
            d.sunZ = s[26];
            bad++;
        }
        if (!ok(d.lightning)) {
            d.lightning = s[27];
            bad++;
        }
        if (bad > 0 && !warned) {
            warned = true;
            Log.warn("a weather value came out not finite and was replaced by "
                + "Viewpoint's own (" + bad + " this frame); please report with "
                + "this log");
        }
    }

    /**
     * NaN and both infinities fail; every finite value passes, including zero and negatives.
     */
    static boolean ok(float v) {
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    private SceneGuard() {
    }
}
