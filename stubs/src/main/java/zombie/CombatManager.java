// Stand-in for Project Zomboid: a weapon being fired.
package zombie;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.types.HandWeapon;

public class CombatManager {
    /** Shots fired so far. */
    public static int shots;

    public static void fireWeapon(HandWeapon weapon, IsoGameCharacter wielder) {
        shots++;
    }
}
