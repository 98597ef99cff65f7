// Stand-in for Project Zomboid: the multiplayer client; single player here unless the example connects.
package zombie.network;

import java.util.HashMap;

import zombie.characters.IsoPlayer;

public class GameClient {
    public static boolean client;
    /** The players the server reported, by id. */
    public static final HashMap<Short, IsoPlayer> IDToPlayerMap = new HashMap<>();
}
