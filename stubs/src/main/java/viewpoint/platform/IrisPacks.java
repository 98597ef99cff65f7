// Stand-in for Project Viewpoint: Iris shader packs Viewpoint found but cannot draw.
package viewpoint.platform;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import zombie.ZomboidFileSystem;

public class IrisPacks {
    /** The packs in the cache's shaderpacks folder, each with why it is left out. */
    public static Map<String, String> leftOut() {
        Map<String, String> out = new LinkedHashMap<>();
        File[] packs = new File(ZomboidFileSystem.instance.getCacheDir(), "shaderpacks").listFiles();
        if (packs != null) {
            for (File f : packs) out.put(f.getName().replaceFirst("\\.zip$", ""), "an Iris pack, not a Viewpoint pack");
        }
        return out;
    }
}
