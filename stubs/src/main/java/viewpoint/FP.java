// Stand-in for Project Viewpoint: the per-frame snapshot of the game into the scene.
package viewpoint;

import java.util.ArrayList;

import viewpoint.core.Frame;
import viewpoint.environment.Atmosphere;
import viewpoint.environment.SkyBodies;
import viewpoint.input.Look;
import viewpoint.light.Daylight;
import viewpoint.light.Headlights;
import viewpoint.light.Lights;
import viewpoint.render.SceneData;
import viewpoint.render.SpotDraws;
import zombie.GameTime;
import zombie.characters.IsoGameCharacter;
import zombie.erosion.season.ErosionSeason;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.weather.ClimateManager;

public class FP {
    static final float S = 2.4494896f;
    private static final int[] MONTH_START = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /** Fills the frame's camera and scene from the game: the sun and moon, the weather, the lamps. */
    static void snapshot(Frame f, IsoCell cell, IsoGameCharacter player, int index) {
        SceneData s = f.scene;
        f.camX = player.getX();
        f.camY = player.getY();
        f.camZ = player.getZ();
        f.viewYaw = Look.yaw + (float) Math.PI;
        s.originX = -f.camX;
        s.originY = f.camZ * S;
        s.originZ = -f.camY;
        IsoGridSquare sq = player.getCurrentSquare();
        s.eyeSky = sq != null && sq.isOutside() && !sq.haveRoof ? 1f : 0f;
        exposure(s, cell, f);
        sky(s);
        Atmosphere.apply(s);
        Daylight.snapshot(s);
        Lights.snapshot(f);
        Headlights.snapshot(f);
        flashlight(s.spots, player);
    }

    /** The sun from the hour angle, the season's latitude and the day's declination; the moon opposite. */
    private static void sky(SceneData s) {
        GameTime t = GameTime.getInstance();
        ErosionSeason season = ClimateManager.getInstance().getSeason();
        double h = SkyBodies.hourAngle(season, t.getTimeOfDay());
        int doy = MONTH_START[Math.max(0, Math.min(11, t.getMonth()))] + t.getDay();
        double d = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (doy + 10)));
        double lat = Math.toRadians(season.getLat());
        float east = (float) (-Math.cos(d) * Math.sin(h));
        float north = (float) (Math.sin(d) * Math.cos(lat) - Math.cos(d) * Math.cos(h) * Math.sin(lat));
        float up = (float) (Math.sin(d) * Math.sin(lat) + Math.cos(d) * Math.cos(h) * Math.cos(lat));
        // world x is east and world y south; render space mirrors both
        s.skySunX = -east;
        s.skySunY = up;
        s.skySunZ = north;
        s.sunTrueY = up;
        s.sunSine = up;
        float lift = Math.max(up, 0.05f), l = (float) Math.sqrt(east * east + north * north + lift * lift);
        s.sunX = -east / l;
        s.sunY = lift / l;
        s.sunZ = north / l;
        float high = Math.max(0f, Math.min(1f, up / 0.4f));
        s.sunR = 1f;
        s.sunG = 0.85f + 0.15f * high;
        s.sunB = 0.7f + 0.3f * high;
        s.sunStrength = Math.max(0f, Math.min(1f, (up + 0.05f) / 0.2f));
        s.night = 1f - Math.max(0f, Math.min(1f, (up + 0.1f) / 0.25f));
        s.skyMoonX = -s.skySunX;
        s.skyMoonY = -s.skySunY;
        s.skyMoonZ = -s.skySunZ;
        s.moonFace = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * t.getDay() / 29.53);
    }

    /** Open sky over each square of the 64 x 64 grid around the camera; squares not loaded count as open. */
    private static void exposure(SceneData s, IsoCell cell, Frame f) {
        int x0 = (int) Math.floor(f.camX) - 32, y0 = (int) Math.floor(f.camY) - 32, z = (int) Math.floor(f.camZ);
        s.exposureAX = f.camX - x0;
        s.exposureAY = f.camY - y0;
        for (int j = 0; j < 64; j++) {
            for (int i = 0; i < 64; i++) {
                IsoGridSquare q = cell.getGridSquare(x0 + i, y0 + j, z);
                s.exposure[j * 64 + i] = q == null || q.isOutside() && !q.haveRoof ? 1f : 0f;
            }
        }
    }

    private static final ArrayList<InventoryItem> lit = new ArrayList<>();

    /** The player's flashlight: the first lit item casting a torch cone. */
    private static void flashlight(SpotDraws spots, IsoGameCharacter player) {
        lit.clear();
        player.getActiveLightItems(lit);
        spots.flashOn = false;
        for (InventoryItem item : lit) {
            if (!item.isTorchCone()) continue;
            spots.flashOn = true;
            spots.flashStrength = item.getLightStrength();
            spots.flashRange = 12f * item.getLightStrength();
            spots.flashCos = item.getTorchDot();
            break;
        }
    }
}
