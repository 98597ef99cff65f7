// Stand-in for Project Zomboid: a player and the models drawn for them.
package zombie.characters;

import zombie.core.skinnedmodel.model.ModelInstance;

public class IsoPlayer extends IsoGameCharacter {
    /** The local players, split-screen index 0..3. */
    public static final IsoPlayer[] players = new IsoPlayer[4];

    public String username = "player";
    public boolean localPlayer = true;
    public ModelInstance modelInstance;
    public ModelInstance primaryHandModel, secondaryHandModel;

    public String getUsername() {
        return username;
    }

    public boolean isLocalPlayer() {
        return localPlayer;
    }

    public ModelInstance getModelInstance() {
        return modelInstance;
    }
}
