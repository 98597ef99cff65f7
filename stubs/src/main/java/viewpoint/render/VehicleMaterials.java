// Stand-in for Project Viewpoint: the materials of the vehicles drawn this frame.
package viewpoint.render;

import java.util.ArrayList;

public class VehicleMaterials {
    private final ArrayList<String> names = new ArrayList<>();

    /** Adds a material (body, glass, lamp) and returns its index. */
    public int add(String name) {
        names.add(name);
        return names.size() - 1;
    }

    public String name(int index) {
        return names.get(index);
    }

    void clear() {
        names.clear();
    }
}
