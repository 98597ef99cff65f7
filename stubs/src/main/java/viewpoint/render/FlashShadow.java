// Stand-in for Project Viewpoint: the player's flashlight and its shadow map.
package viewpoint.render;

import viewpoint.platform.GlProgram;

public class FlashShadow {
    public static final FlashShadow instance = new FlashShadow();

    private boolean on;
    private final SpotShadows.MapView map = new SpotShadows.MapView();
    private SpotDraws spots;

    /** Points the shadow map from the eye along the view while the flashlight is on. */
    public void aim(FrameContext f) {
        spots = f.scene.spots;
        on = spots.flashOn;
        if (!on) return;
        map.lens[0] = f.eyeX;
        map.lens[1] = f.eyeY;
        map.lens[2] = f.eyeZ;
        map.dir[0] = -f.view.m02();
        map.dir[1] = -f.view.m12();
        map.dir[2] = -f.view.m22();
    }

    /** Hands the beam to the lit program: where it starts, where it points, its colour. */
    public void write(GlProgram lit) {
        SpotDraws s = spots;
        lit.use();
        lit.set("uFlashPos", map.lens[0], map.lens[1], map.lens[2], on ? 1f : 0f);
        lit.set("uFlashDir", map.dir[0], map.dir[1], map.dir[2], s == null ? 0f : s.flashCos);
        float k = on && s != null ? s.flashStrength : 0f;
        lit.set("uFlashColor", k, k * 0.8235294f, k * 0.7058824f);
    }
}
