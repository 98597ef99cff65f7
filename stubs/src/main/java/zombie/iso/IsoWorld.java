// Stand-in for Project Zomboid: the world and its loaded cell.
package zombie.iso;

public class IsoWorld {
    public static IsoWorld instance;

    public IsoCell currentCell;
    public boolean hydroPowerOn = true;

    public boolean isHydroPowerOn() {
        return hydroPowerOn;
    }

    public IsoCell getCell() {
        return currentCell;
    }
}
