package vptw;

import java.util.List;

import viewpoint.render.SceneData;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWindow;

/**
 * Rain and frost on real windows. While the player is indoors and it rains or freezes, the closed,
 * intact windows around the player are gathered twice a second and published for the render thread
 * (Windows.take).
 */
public final class Windows {
  static final int MAX = 24;
  private static final float[] wx = new float[MAX], wy = new float[MAX],
      wz = new float[MAX], wn = new float[MAX];
  private static int count;

  // the published copy shared with the render thread
  private static final Object lock = new Object();
  /**
   * Four floats per window (x, y, z, north); dst passed to take must hold outCount * 4.
   */
  private static final float[] out = new float[MAX * 4];
  private static int outCount;

  /** Rain and frost strength on the glass, read on the render thread. */
  public static volatile float rain;
  public static volatile float frost;
  /** Windows found by the last scan. */
  public static volatile int found;

  private static float scanIn;
  private static boolean failed;

  static void tick(SceneData data, float dt) {
    // Once set, failed is never cleared here, not even by reset.
    if (failed) return;
    try {
      final IsoPlayer p = IsoPlayer.players[0];
      final IsoGridSquare sq = Settings.windows && p != null && p.getVehicle() == null
          && VP.viewEnabled() ? p.getCurrentSquare() : null;
      final boolean inside = sq != null && (sq.isInARoom() || !sq.isOutside());

      // rain counts only when it is heavier than the snow
      final float rainW = Storm.rain > Storm.snow ? Storm.rain : 0f;
      final float frostW = Storm.smooth(-1f, -12f, Storm.temperature);
      rain = inside ? Storm.smooth(0.02f, 0.40f, rainW) : 0f;
      frost = inside ? frostW : 0f;

      // Reads as !inside || (no rain and no frost). The empty list is published at once, without
      // waiting for the scan timer.
      if (!inside || rain <= 0f && frost <= 0f) {
        count = 0;
        publish();
        return;
      }
      scanIn -= dt;
      // Scans at most every 0.5 s; after reset scanIn is 0, so the first tick scans.
      if (scanIn > 0f) return;
      scanIn = 0.5f;
      scan(p);
      publish();
    } catch (Throwable ex) {
      failed = true;
      count = 0;
      // The render-thread copy is cleared as well, so no stale windows are drawn.
      synchronized (lock) {
        outCount = 0;
      }
      Log.error("rain and frost on windows (switched off; the rest of True Weathers continues)", ex);
    }
  }

  /** Scan square shells of growing radius around the player, stopping once the window list is full. */
  private static void scan(IsoPlayer player) {
    // Cleared before the cell check, so a missing cell publishes an empty list.
    count = 0;
    final IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
    if (cell == null) return;
    final int x = (int) Math.floor(player.getX());
    final int y = (int) Math.floor(player.getY());
    final int z = (int) Math.floor(player.getZ());
    // Radius 0 to 8, nearest shell first, so when the list fills the nearest windows are kept.
    for (int r = 0; r <= 8 && count < MAX; r++) {
      for (int dy = -r; dy <= r && count < MAX; dy++) {
        for (int dx = -r; dx <= r && count < MAX; dx++) {
          if (Math.max(Math.abs(dx), Math.abs(dy)) != r) continue; // only the shell's border
          final IsoGridSquare s = cell.getGridSquare(x + dx, y + dy, z);
          if (s == null) continue;
          final List<IsoObject> specials = s.getSpecialObjects();
          if (specials == null) continue;
          for (int i = 0; i < specials.size() && count < MAX; i++) {
            final IsoObject object = specials.get(i);
            if (!(object instanceof IsoWindow)) continue;
            final IsoWindow w = (IsoWindow) object;
            // only closed windows with intact glass
            if (w.isDestroyed() || w.isGlassRemoved() || w.IsOpen()) continue;
            wx[count] = s.getX();
            wy[count] = s.getY();
            // Uses the player's floor level.
            wz[count] = z;
            wn[count] = w.getNorth() ? 1f : 0f;
            count++;
          }
        }
      }
    }
    found = count;
  }

  private static void publish() {
    synchronized (lock) {
      for (int i = 0; i < count; i++) {
        out[i * 4] = wx[i];
        out[i * 4 + 1] = wy[i];
        out[i * 4 + 2] = wz[i];
        out[i * 4 + 3] = wn[i];
      }
      outCount = count;
    }
    // found is also set to 0 by the early empty publish in tick.
    if (count == 0) found = 0;
  }

  /** Copies the published windows (x, y, z, north) into dst and returns how many there are. */
  static int take(float[] dst) {
    synchronized (lock) {
      // Copied under the lock so the count and data match.
      System.arraycopy(out, 0, dst, 0, outCount * 4);
      return outCount;
    }
  }

  /** Clears the scan state and the published windows. */
  static void reset() {
    count = 0;
    scanIn = 0f;
    rain = frost = 0f;
    synchronized (lock) {
      outCount = 0;
    }
  }

  private Windows() {}
}
