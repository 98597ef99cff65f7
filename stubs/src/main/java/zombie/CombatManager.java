// Stand-in for Project Zomboid: a weapon being fired.
package zombie;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.types.HandWeapon;

public class CombatManager {
    /** The shot itself is the game's; nothing hits anything here. */
    public static void fireWeapon(HandWeapon weapon, IsoGameCharacter wielder) {
    }
}
