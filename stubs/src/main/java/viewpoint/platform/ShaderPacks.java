// Stand-in for Project Viewpoint: the packs found and the one being drawn.
package viewpoint.platform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import zombie.ZomboidFileSystem;

public class ShaderPacks {
    /** The built-in pack first, then the packs in the cache's viewpoint-shaderpacks folder. */
    public static final ArrayList<ShaderPack> found = new ArrayList<>();
    private static Active drawn;

    /** The pack being drawn and the defines its options turn into. */
    public static class Active {
        public final ShaderPack pack;
        private final String defines;

        Active(ShaderPack pack) {
            this.pack = pack;
            StringBuilder b = new StringBuilder();
            pack.options.forEach((k, v) -> b.append("#define OPTION_").append(k.replaceAll("([a-z])([A-Z])", "$1_$2")
                    .toUpperCase()).append(' ').append(v).append('\n'));
            defines = b.toString();
        }
    }

    public static Active drawn() {
        return drawn;
    }

    /** Lists the packs and offers them in the graphics settings. */
    public static void scan() throws Exception {
        found.clear();
        found.add(new ShaderPack("default"));
        Path dir = new File(ZomboidFileSystem.instance.getCacheDir(), "viewpoint-shaderpacks").toPath();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : (Iterable<Path>) list.sorted()::iterator) {
                    if (Files.isRegularFile(p.resolve("pack.properties"))) found.add(ShaderPack.load(p));
                }
            }
        }
        String[] ids = new String[found.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = found.get(i).id;
        Graphics.pack = new LiveSettings.Choice("pack", ids);
        Graphics.mode = new LiveSettings.Choice("mode", new String[] {"Classic", "Modern"});
        apply();
    }

    /** Draws the pack the settings choose, linking its programs when it changes. */
    static void apply() throws Exception {
        int i = Graphics.pack.get();
        ShaderPack want = found.get(i < 0 || i >= found.size() ? 0 : i);
        if (drawn != null && drawn.pack == want) return;
        drawn = new Active(want);
        GlProgram.relink();
        try (Stream<Path> files = Files.walk(Shaders.folder)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                String name = Shaders.folder.relativize(f).toString().replace(File.separatorChar, '/');
                GlProgram.link(name, Shaders.read(name, drawn));
            }
        }
    }
}
