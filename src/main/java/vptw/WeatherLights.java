package vptw;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

import viewpoint.platform.Tuning;
import viewpoint.render.SceneData;

/**
 * Lamps and beams in the weather: up to sixteen nearby emitters and four beams pushed as uniform
 * arrays so the shader can light fog, rain and snow around them. Selection is a hard cap, so the
 * cost stays flat however many lights are in the scene.
 */
final class WeatherLights {
  static final int MAX_LAMPS = 16;
  static final int MAX_BEAMS = 4;

  /**
   * Each buffer holds one whole uniform array: vec4 per slot, vec3 for beam colours. Every slot is
   * written on each upload before the flip.
   */
  private static final FloatBuffer lampPos = BufferUtils.createFloatBuffer(MAX_LAMPS * 4);
  private static final FloatBuffer lampCol = BufferUtils.createFloatBuffer(MAX_LAMPS * 4);
  private static final FloatBuffer beamPos = BufferUtils.createFloatBuffer(MAX_BEAMS * 4);
  private static final FloatBuffer beamDir = BufferUtils.createFloatBuffer(MAX_BEAMS * 4);
  private static final FloatBuffer beamCol = BufferUtils.createFloatBuffer(MAX_BEAMS * 3);

  /**
   * pick and score keep the best lamps so far, sorted by descending score; pick holds indices into
   * d.lights.
   */
  private static final int[] pick = new int[MAX_LAMPS];
  private static final float[] score = new float[MAX_LAMPS];

  /** Lamps and beams uploaded by the last call to upload. */
  static volatile int lamps;
  static volatile int beams;

  /**
   * Quadratic in fogStorm: 0.5 gives 0.042, 1 gives 0.167.
   */
  static float fogSigma() { return Storm.fogStorm * Storm.fogStorm / 6f; }

  /**
   * Full rain and full sheets give 0.008 + 0.004 = 0.012.
   */
  static float rainSigma() { return Storm.rain * 0.008f + Storm.rainSheets * 0.004f; }

  static float snowSigma() {
    float st = Storm.blizzardSevere * Storm.smooth(0.05f, 0.4f, Storm.snow);
    // The blizzard term is squared, so st = 1 adds 1/11, about 0.091, on top of snow * 0.02.
    return Storm.snow * 0.02f + st * st / 11f;
  }

  // regional fog counts even when the local air is clear
  static boolean weather() {
    return Settings.weatherLights
        && (fogSigma() + rainSigma() + snowSigma() > 0.0001f || RegionView.maxFog > 0.6f);
  }

  static void upload(int p, SceneData d, float ex, float ey, float ez) {
    final boolean on = Settings.weatherLights;
    // Lamp cap by quality: 6 at 0 or below, 10 at 1, otherwise all 16.
    final int cap = Settings.quality <= 0 ? 6 : Settings.quality == 1 ? 10 : MAX_LAMPS;

    // Best emitters by inverse-square intensity at the eye.
    int count = 0;
    final int scan = on ? Math.min(d.lightCount, TLLampOrder.DRAWN) : 0;
    final boolean real = TLReal.amount() > 0.01f;
    for (int i = 0; i < scan; i++) {
      final int b = i * TLVP.LIGHT_STRIDE;
      final float I = d.lights[b + 7];
      // Rec. 709 luminance of the colour, scaled by intensity.
      final float lum = I * (0.2126f * d.lights[b + 4] + 0.7152f * d.lights[b + 5]
          + 0.0722f * d.lights[b + 6]);
      final float r = d.lights[b + 3];
      // Written as a negation so NaN luminance or radius is skipped as well.
      if (!(lum > 0.001f && r > 0f)) continue;
      final float dx = d.lights[b] - ex, dy = d.lights[b + 1] - ey, dz = d.lights[b + 2] - ez;
      // Equals lum at the light and lum / 2 at distance r: r = 4 at distance 4 gives lum * 16 /
      // 32. The r² term keeps it finite when the eye sits on the light.
      final float s = lum * r * r / (dx * dx + dy * dy + dz * dz + r * r);
      int at;
      if (count < cap) at = count++;
      else if (!(s <= score[cap - 1])) at = cap - 1;
      else continue;
      // Shift down to keep descending order; the strict < leaves earlier lights ahead on ties.
      while (at > 0 && score[at - 1] < s) { score[at] = score[at - 1]; pick[at] = pick[at - 1]; at--; }
      score[at] = s;
      pick[at] = i;
    }
    lampPos.clear();
    lampCol.clear();
    for (int k = 0; k < count; k++) {
      final int b = pick[k] * TLVP.LIGHT_STRIDE;
      final float I = d.lights[b + 7];
      lampPos.put(d.lights[b]).put(d.lights[b + 1]).put(d.lights[b + 2]).put(d.lights[b + 3]);
      // An inactive slot takes lampType 0 so the shader zeroes it: a lit one carries 1, with real
      // mode's tints at 2/3.
      final boolean active = d.lights[b + 8] > 0.5f;
      final int kind = TLReal.kind(d, pick[k]);
      // Kinds 4 and 6 give 3; kinds 0, 3, 5 and above 6 give 2; the rest give 1.
      final float lampType = !active ? 0f
          : (!real ? 1f : (kind == 4 || kind == 6) ? 3f
          : kind == 3 || kind == 0 || kind >= 4 ? 2f : 1f);
      // Colour is premultiplied by intensity; w carries lampType.
      lampCol.put(d.lights[b + 4] * I).put(d.lights[b + 5] * I)
          .put(d.lights[b + 6] * I).put(lampType);
    }
    // Padding slots are all zero, so lampType 0 keeps them dark.
    for (int k = count; k < MAX_LAMPS; k++) { lampPos.put(0f).put(0f).put(0f).put(0f); lampCol.put(0f).put(0f).put(0f).put(0f); }
    lampPos.flip();
    lampCol.flip();

    int beams = 0;
    float beamX = 0f, beamY = 0f, beamZ = 0f;
    // the player's flashlight takes the first beam slot while the rig's beam data is recent
    final boolean playerBeam = on && d.spots.flashOn && TLRig.beamOn
        && Math.abs(TLMeter.frameId() - TLRig.beamFrame) <= 8L;
    if (playerBeam) {
      final float strength = d.spots.flashStrength * flashIntensity();
      final float[] tint = tint();
      beamX = TLRig.beamX;
      beamY = TLRig.beamY;
      beamZ = TLRig.beamZ;
      // Range is held at 1 or more.
      beamPos.put(beamX).put(beamY).put(beamZ).put(Math.max(1f, d.spots.flashRange));
      // w carries the cone's cosine.
      beamDir.put(TLRig.beamDX).put(TLRig.beamDY).put(TLRig.beamDZ).put(d.spots.flashCos);
      beamCol.put(FLASH[0] * strength * tint[0]).put(FLASH[1] * strength * tint[1])
          .put(FLASH[2] * strength * tint[2]);
      beams++;
    }
    // At most 8 torches, 11 floats each: position and range, direction and cosine, RGB.
    final int planted = on ? Math.min(d.torchCount, 8) : 0;
    for (int i = 0; i < planted && beams < MAX_BEAMS; i++) {
      final int b = i * 11;
      if (d.torches[b + 7] <= -1f) continue;
      // a torch at the flashlight's position is the same beam; don't draw it twice
      if (playerBeam) {
        // Manhattan distance, so a torch within 1.2 units summed over the axes counts as the
        // flashlight.
        final float dd = Math.abs(d.torches[b] - beamX) + Math.abs(d.torches[b + 1] - beamY)
            + Math.abs(d.torches[b + 2] - beamZ);
        if (dd < 1.2f) continue;
      }
      beamPos.put(d.torches[b]).put(d.torches[b + 1]).put(d.torches[b + 2]).put(d.torches[b + 3]);
      beamDir.put(d.torches[b + 4]).put(d.torches[b + 5]).put(d.torches[b + 6])
          .put(d.torches[b + 7]);
      beamCol.put(d.torches[b + 8]).put(d.torches[b + 9]).put(d.torches[b + 10]);
      beams++;
    }
    for (int k = beams; k < MAX_BEAMS; k++) {
      beamPos.put(0f).put(0f).put(0f).put(0f);
      // Unit direction with cosine 1 for unused beams; their colour is zero.
      beamDir.put(0f).put(0f).put(1f).put(1f);
      beamCol.put(0f).put(0f).put(0f);
    }
    beamPos.flip();
    beamDir.flip();
    beamCol.flip();

    // Published only after both lists are final.
    lamps = count;
    WeatherLights.beams = beams;
    GL20.glUniform1i(GlLoc.loc(p, "uLampCount"), count);
    GL20.glUniform4fv(GlLoc.loc(p, "uLampPos"), lampPos);
    GL20.glUniform4fv(GlLoc.loc(p, "uLampCol"), lampCol);
    GL20.glUniform1i(GlLoc.loc(p, "uBeamCount"), beams);
    GL20.glUniform4fv(GlLoc.loc(p, "uBeamPos"), beamPos);
    GL20.glUniform4fv(GlLoc.loc(p, "uBeamDir"), beamDir);
    GL20.glUniform3fv(GlLoc.loc(p, "uBeamCol"), beamCol);
    // scattering density of fog, rain and snow
    GL20.glUniform4f(GlLoc.loc(p, "uGlowAir"), fogSigma(), rainSigma(), snowSigma(), 0f);
    // x switches the term on or off; y is the exposure gain
    GL20.glUniform2f(GlLoc.loc(p, "uGlow"), on ? 1f : 0f, gain());
    // light pillars from Sky, off when weather lights are off
    GL20.glUniform1f(GlLoc.loc(p, "uPillars"), on ? Sky.pillars : 0f);
  }

  // exposure clamped to [0.05, 64], then scaled
  static float gain() {
    // Exposure 100 clamps to 64 for a gain of 76.8; 0.01 clamps to 0.05 for 0.06.
    final float exposure = Math.max(0.05f, Math.min(64f, OverlayLight.exposure()));
    return 1.20f * exposure;
  }

  /** The tuned flashlight intensity; 1 when it is not positive or cannot be read. */
  private static float flashIntensity() {
    // Throwable also covers errors raised while the Tuning class loads.
    try {
      final float t = Tuning.flashIntensity;
      return t > 0f ? t : 1f;
    } catch (Throwable x) {
      return 1f;
    }
  }

  // The flashlight colour, tinted by the colour-temperature feed when it is enabled and lit,
  // white otherwise.
  private static final float[] FLASH = new float[] { 1f, 0.8235294f, 0.7058824f };
  /**
   * One shared array; its values change on the next tint() call.
   */
  private static final float[] tintNow = new float[] { 1f, 1f, 1f };

  private static float[] tint() {
    if (TLSettings.enabled && TLSettings.colourTemperatures && TLFeed.hasLight) {
      tintNow[0] = TLFeed.tintR;
      tintNow[1] = TLFeed.tintG;
      tintNow[2] = TLFeed.tintB;
    } else {
      tintNow[0] = 1f;
      tintNow[1] = 1f;
      tintNow[2] = 1f;
    }
    return tintNow;
  }

  private WeatherLights() {}
}
