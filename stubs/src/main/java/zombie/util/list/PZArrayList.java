// Stand-in for Project Zomboid: the game's list type.
package zombie.util.list;

import java.util.ArrayList;

public class PZArrayList<E> extends ArrayList<E> {
}
