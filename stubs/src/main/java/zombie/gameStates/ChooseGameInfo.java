// Stand-in for Project Zomboid: the mod list and each mod's folders.
package zombie.gameStates;

import java.util.HashMap;

public class ChooseGameInfo {
    /** The enabled mods by id. */
    public static final HashMap<String, Mod> mods = new HashMap<>();

    public static Mod getModDetails(String id) {
        return mods.get(id);
    }

    public static class Mod {
        public final String commonDir;

        public Mod(String commonDir) {
            this.commonDir = commonDir;
        }

        public String getCommonDir() {
            return commonDir;
        }
    }
}
