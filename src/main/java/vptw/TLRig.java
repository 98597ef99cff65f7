package vptw;

import org.joml.Matrix4f;

import viewpoint.platform.GlProgram;
import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;
import viewpoint.render.SpotDraws;

import zombie.characters.IsoPlayer;

/** The flashlight rig: after Viewpoint aims its flashlight shadow, the beam is moved to the
 *  held light and pointed along the view, or along the barrel for a weapon light, with the
 *  hand's sway and lag and a shot's kick. The result goes into the shadow map's view and
 *  into the beam fields the weather lights read. */
public final class TLRig {

    // sway amplitudes (radians) and timings
    static final float WALK_YAW = 0.020f;
    static final float WALK_PITCH = 0.012f;
    static final float BREATH = 0.003f;
    static final float STRIDE = 1.4f;     // metres per sway period (two steps)
    static final float LAG = 0.07f;       // seconds the hand trails the view
    static final float KICK = 0.06f;      // pitch kick of a shot
    static final float KICK_TIME = 0.35f;
    /** Viewpoint's flashlight colour, scaled by the beam's strength. */
    static final float FLASH_G = 0.8235294f, FLASH_B = 0.7058824f;

    // The beam as last placed, render space; beamD* is a unit vector.
    public static volatile boolean beamOn;
    public static volatile float beamX, beamY, beamZ;
    public static volatile float beamDX, beamDY, beamDZ;
    public static volatile long beamFrame;
    /** How far the beam points off the view, degrees. */
    public static volatile float offYawDeg, offPitchDeg;
    /** Frames the beam was written into the shadow map's view. */
    public static volatile int applied;
    /** The player is lying on the ground: no walking sway. */
    public static volatile boolean lying;

    private static boolean failed;
    private static long lastNs;
    private static boolean settled;
    private static float lagX, lagY, lagZ;
    private static float phase;
    private static volatile long kickAt;
    private static volatile float kickSide;
    private static final long T0 = System.nanoTime();
    private static final float[] pos = new float[3];
    private static volatile SpotDraws spots; // the aimed frame's spot lights

    /** Exit of FlashShadow.aim; stops for good after the first failure. */
    public static void aim(Object rig, Object frameContext) {
        // The type check guards the cast in the next step, and a failure latches this off for good
        // because reset() never clears it.
        if (failed || !TLVP.flashOk || !(frameContext instanceof FrameContext)) return;
        try {
            step(rig, (FrameContext) frameContext);
        } catch (Throwable t) {
            // Once set, every later frame leaves the beam where Viewpoint aims it.
            failed = true;
            beamOn = false;
            TLLog.error("flashlight rig (switched off; the beam stays where Viewpoint puts it)", t);
        }
    }

    public static boolean failed() { return failed; }

    static void step(Object rig, FrameContext fc) throws IllegalAccessException {
        long n = System.nanoTime();
        // The first frame after a reset assumes 1/60 s. Gaps are clamped to 0..0.25 s, so a
        // half-second stall advances the sway and the lag by only 0.25 s.
        float dt = lastNs == 0 ? 1f / 60f : Math.max(0f, Math.min(0.25f, (n - lastNs) * 1e-9f));
        lastNs = n;
        IsoPlayer player = IsoPlayer.players[0];
        // This is set before the early return, so it stays current while the beam is off.
        lying = player != null && player.isOnFloor();
        SceneData scene = fc.scene;
        // This is kept even when the beam is off, because tintBeam reads it on its own path.
        spots = scene == null ? null : scene.spots;
        if (!TLSettings.enabled || !TLVP.feedOk || !TLFeed.hasLight
                || scene == null || scene.spots == null || !scene.spots.flashOn) {
            beamOn = false;
            // Clearing this makes the lag start from the new direction when the beam returns,
            // instead of easing in from a stale one.
            settled = false;
            return;
        }

        // the view's axes, render space
        Matrix4f v = fc.view;
        // A view matrix's rows hold the camera axes: forward is the negated third row, right the
        // first, up the second.
        float fx = -v.m02(), fy = -v.m12(), fz = -v.m22();
        float rx = v.m00(), ry = v.m10(), rz = v.m20();
        float ux = v.m01(), uy = v.m11(), uz = v.m21();

        // the shadow map's view as Viewpoint aimed it
        float[] lens = null, dir = null;
        // The lens and direction arrays are read only when the rig has a shadow map; otherwise
        // they stay null and the writes below are skipped.
        if (TLVP.fsMap.get(rig) != null) {
            lens = TLVP.beamLens(rig);
            dir = TLVP.beamDir(rig);
        }

        // where the light is: measured where it is drawn, else the eye plus the measured offset,
        // else where Viewpoint put it
        int mode = TLFeed.mode;
        boolean hands = mode == TLProfiles.HAND || mode == TLProfiles.WEAPON;
        boolean firstPerson = !TLVP.thirdPerson() && !TLVP.freeCam();
        // Position fallbacks, in order: the measured draw position, eye plus hand offset (first
        // person only), Viewpoint's lens, then the bare eye.
        if (!TLReal.position(scene, mode == TLProfiles.HEAD ? TLReal.HEAD : TLReal.HAND, pos)) {
            if (hands && firstPerson && TLHand.fresh()) {
                pos[0] = fc.eyeX + TLHand.offX;
                pos[1] = fc.eyeY + TLHand.offY;
                pos[2] = fc.eyeZ + TLHand.offZ;
            } else if (lens != null && lens.length >= 3) {
                pos[0] = lens[0]; pos[1] = lens[1]; pos[2] = lens[2];
            } else {
                pos[0] = fc.eyeX; pos[1] = fc.eyeY; pos[2] = fc.eyeZ;
            }
        }

        // which way: the view, or a weapon light's barrel eased toward the sights
        float tx = fx, ty = fy, tz = fz;
        if (mode == TLProfiles.WEAPON && TLSettings.weaponAlign && TLHand.barrelOk && TLHand.fresh()) {
            float ads = TLVP.adsProgress();
            // ads 0 gives the barrel and 1 gives the view. The blend is not unit length, which the
            // normalisation below handles.
            tx = TLHand.barX + (fx - TLHand.barX) * ads;
            ty = TLHand.barY + (fy - TLHand.barY) * ads;
            tz = TLHand.barZ + (fz - TLHand.barZ) * ads;
        }

        // a hand sways with each step and breath; a shot kicks a weapon light up
        float scale = TLSettings.motionScale();
        float yaw = 0f, pitch = 0f;
        if (hands && scale > 0f) {
            float speed = TLFeed.inVehicle || lying ? 0f : Math.min(TLFeed.speed, 6f);
            // One sway period per STRIDE metres, so walking at 1.4 m/s gives one period a second.
            // The phase stays in 0..2π.
            phase = (phase + dt * speed * 6.2831855f / STRIDE) % 6.2831855f;
            // Sway reaches full strength at 3 m/s. Sprinting multiplies it by 1.6 and aiming by
            // 0.35.
            float walk = Math.min(1f, speed / 3f) * (TLFeed.sprinting ? 1.6f : 1f) * (TLFeed.aiming ? 0.35f : 1f);
            float t = (n - T0) * 1e-9f;
            yaw = WALK_YAW * walk * (float) Math.sin(phase) + BREATH * (float) Math.sin(t * 1.1f);
            // Pitch runs at twice the yaw frequency: one bob per step, one side-to-side per two
            // steps.
            pitch = WALK_PITCH * walk * (float) Math.sin(2f * phase) + BREATH * (float) Math.sin(t * 1.7f + 1f);
            // kickAt is read once, since shot() may write it between the checks below.
            long kick = kickAt;
            float age = (n - kick) * 1e-9f;
            // A kickAt of zero means no shot since the last reset. The age check drops a kick
            // stamped after this frame's clock read.
            if (mode == TLProfiles.WEAPON && kick != 0L && age >= 0f && age < KICK_TIME) {
                // Exponential decay with a 70 ms constant, times a ramp down to zero at KICK_TIME.
                // At age 0.07 s, k ≈ 0.368 × 0.8 ≈ 0.29.
                float k = (float) Math.exp(-age / 0.07f) * (1f - age / KICK_TIME);
                pitch += KICK * k;
                yaw += 0.3f * KICK * kickSide * k;
            }
            yaw *= scale;
            pitch *= scale;
        }
        // Small angles are added along the view's right and up axes, then renormalised.
        float dx = tx + rx * yaw + ux * pitch;
        float dy = ty + ry * yaw + uy * pitch;
        float dz = tz + rz * yaw + uz * pitch;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated test also catches NaN. The frame is skipped and the last beam fields stay as
        // they were.
        if (!(len > 1e-6f)) return;
        dx /= len; dy /= len; dz /= len;

        // the hand trails the view a little; head and body lights turn with it
        float tau = hands ? LAG * scale : 0f;
        if (!settled || tau <= 0f) {
            lagX = dx; lagY = dy; lagZ = dz;
            settled = true;
        } else {
            // The frame-rate-independent easing factor: at 60 fps with tau 0.07 s, k ≈ 0.21 per
            // frame.
            float k = 1f - (float) Math.exp(-dt / tau);
            lagX += (dx - lagX) * k;
            lagY += (dy - lagY) * k;
            lagZ += (dz - lagZ) * k;
            float l = (float) Math.sqrt(lagX * lagX + lagY * lagY + lagZ * lagZ);
            if (!(l > 1e-6f)) { lagX = dx; lagY = dy; lagZ = dz; }
            else { lagX /= l; lagY /= l; lagZ /= l; }
        }

        if (lens != null && dir != null && lens.length >= 3 && dir.length >= 3) {
            // applied counts only frames where both arrays had at least three entries.
            lens[0] = pos[0]; lens[1] = pos[1]; lens[2] = pos[2];
            dir[0] = lagX; dir[1] = lagY; dir[2] = lagZ;
            applied++;
        }
        float along = lagX * fx + lagY * fy + lagZ * fz;
        float side = lagX * rx + lagY * ry + lagZ * rz;
        float up = lagX * ux + lagY * uy + lagZ * uz;
        // Yaw is the beam's angle off the view in the view's horizontal plane; pitch is its
        // elevation above that plane.
        offYawDeg = (float) Math.toDegrees(Math.atan2(side, along));
        offPitchDeg = (float) Math.toDegrees(Math.atan2(up, Math.sqrt(along * along + side * side)));
        beamX = pos[0]; beamY = pos[1]; beamZ = pos[2];
        beamDX = lagX; beamDY = lagY; beamDZ = lagZ;
        beamFrame = TLMeter.frameId();
        beamOn = true;
    }

    /** Exit of FlashShadow.write: the held light's colour temperature on the beam the lit program draws. */
    public static void tintBeam(Object lit) {
        SpotDraws s = spots;
        if (failed || !TLSettings.enabled || !TLSettings.colourTemperatures || !TLFeed.hasLight
                || s == null || !s.flashOn || !(lit instanceof GlProgram)) return;
        GlProgram p = (GlProgram) lit;
        if (!p.has("uFlashColor")) return;
        float k = s.flashStrength;
        // Red takes the tint alone, while green and blue are also scaled by Viewpoint's flashlight
        // colour.
        p.set("uFlashColor", k * TLFeed.tintR, k * FLASH_G * TLFeed.tintG, k * FLASH_B * TLFeed.tintB);
    }

    /** Entry of CombatManager.fireWeapon: the local player's shot kicks the weapon light. */
    public static void shot(Object actor) {
        // Only the first local player's shots kick.
        if (actor == null || actor != IsoPlayer.players[0]) return;
        long now = System.nanoTime();
        // One bit of the clock picks the kick side, so successive shots kick left or right.
        kickSide = ((now >>> 12) & 1L) == 0L ? 1f : -1f;
        kickAt = now;
    }

    /** Back to cold: no beam, no lag, no kick. */
    public static void reset() {
        // The failed flag, the applied counter and the lag values are left alone. With settled
        // false, the next frame restarts the lag from its own direction.
        beamOn = false;
        settled = false;
        lastNs = 0;
        phase = 0f;
        kickAt = 0L;
        offYawDeg = offPitchDeg = 0f;
        lying = false;
    }

    private TLRig() {}
}
