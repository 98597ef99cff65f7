// Stand-in for Project Viewpoint: the meshed chunks: whether model packs dress a square.
package viewpoint.world;

import viewpoint.packs.ModelPacks;
import zombie.iso.IsoGridSquare;

public class ChunkCache {
    public static boolean packsOn(IsoGridSquare square) {
        return square != null && !ModelPacks.binds.isEmpty();
    }
}
