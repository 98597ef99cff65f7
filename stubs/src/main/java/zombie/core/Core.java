// Stand-in for Project Zomboid: the game's options.
package zombie.core;

public class Core {
    private static final Core instance = new Core();

    public boolean optionDisableLightningDuringStorms;

    public static Core getInstance() {
        return instance;
    }

    public boolean getOptionDisableLightningDuringStorms() {
        return optionDisableLightningDuringStorms;
    }
}
