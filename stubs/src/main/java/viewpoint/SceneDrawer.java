// Stand-in for Project Viewpoint: one frame, in Viewpoint's order.
package viewpoint;

import viewpoint.core.Frame;
import viewpoint.models.ModelCapture;
import viewpoint.models.VehicleCapture;
import viewpoint.platform.GlProgram;
import viewpoint.render.FlashShadow;
import viewpoint.render.FrameContext;
import viewpoint.render.FrameUniforms;
import viewpoint.render.ModelDraws;
import viewpoint.render.PostPass;
import viewpoint.render.SceneData;
import viewpoint.render.VehiclePass;
import viewpoint.render.WeatherPass;
import viewpoint.render.WorldRenderer;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

public class SceneDrawer {
    /** The world frame, and the window size the example set. */
    public static final Frame frame = new Frame();
    public static int width = 320, height = 180;

    /** Snapshot, model capture, then the drawing passes. */
    public static void drawFrame() {
        IsoPlayer player = IsoPlayer.players[0];
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (player == null || cell == null) return;
        FP.snapshot(frame, cell, player, 0);

        SceneData s = frame.scene;
        ModelDraws draws = s.models;
        draws.clear();
        ModelCapture.capture(frame, draws, player);
        for (IsoZombie z : cell.getZombieList()) ModelCapture.capture(frame, draws, z);
        for (BaseVehicle v : cell.getVehicles()) VehicleCapture.capture(frame, draws, v);

        FrameContext f = WorldRenderer.begin(frame, width, height);
        FrameUniforms.set(f);
        FlashShadow.instance.aim(f);
        GlProgram lit = GlProgram.named("light.frag");
        if (lit != null) FlashShadow.instance.write(lit);
        VehiclePass.draw(draws);
        WorldRenderer.drawWeather(s, f.eyeX, f.eyeY, f.eyeZ);
        WeatherPass.overlay();
        PostPass.composite(f);
    }
}
