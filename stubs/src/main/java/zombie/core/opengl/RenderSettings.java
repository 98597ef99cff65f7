// Stand-in for Project Zomboid: the per-player render settings.
package zombie.core.opengl;

public class RenderSettings {
    private static final RenderSettings instance = new RenderSettings();
    private final PlayerRenderSettings[] players = {
            new PlayerRenderSettings(), new PlayerRenderSettings(), new PlayerRenderSettings(), new PlayerRenderSettings()};

    public static RenderSettings getInstance() {
        return instance;
    }

    public PlayerRenderSettings getPlayerSettings(int index) {
        return players[index];
    }

    /** The player's colour mods, 0.5 neutral. */
    public static class PlayerRenderSettings {
        /**
         * Fixed at 0.5 here unless set; the game updates them as its lighting changes.
         */
        public float rmod = 0.5f, gmod = 0.5f, bmod = 0.5f;

        public float getRmod() {
            return rmod;
        }

        public float getGmod() {
            return gmod;
        }

        public float getBmod() {
            return bmod;
        }
    }
}
