// Stand-in for Project Viewpoint: the light sources the game has registered: lamps and lit rooms.
package viewpoint.light;

import java.util.ArrayList;
import java.util.List;

public class SourceRegister {
    record Lamp(int x, int y, int z, int radius, float r, float g, float b) {
    }

    record RoomLight(int x, int y, int z, int width, int height, float r, float g, float b) {
    }

    /** A source: a lamp or a room light. */
    record Entry(Lamp lamp, RoomLight room) {
    }

    private static final ArrayList<Entry> entries = new ArrayList<>();

    public static void lamp(int x, int y, int z, int radius, float r, float g, float b) {
        entries.add(new Entry(new Lamp(x, y, z, radius, r, g, b), null));
    }

    public static void room(int x, int y, int z, int width, int height, float r, float g, float b) {
        entries.add(new Entry(null, new RoomLight(x, y, z, width, height, r, g, b)));
    }

    /** Puts the sources that are on into this frame's candidate list. */
    public static void on(List<Entry> candidates) {
        candidates.clear();
        candidates.addAll(entries);
    }
}
