// Stand-in for Project Viewpoint: Viewpoint's settings, by key.
package viewpoint.platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import zombie.ZomboidFileSystem;

public class LiveSettings {
    private static TreeMap<String, String> values;

    /** The settings as saved in the cache's viewpoint-settings.txt (key=value lines). */
    private static Path file() {
        return new File(ZomboidFileSystem.instance.getCacheDir(), "viewpoint-settings.txt").toPath();
    }

    static String value(String key) {
        if (values == null) {
            values = new TreeMap<>();
            try {
                for (String line : Files.readAllLines(file())) {
                    int eq = line.indexOf('=');
                    if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
                }
            } catch (IOException none) {
                // nothing saved yet
            }
        }
        return values.get(key);
    }

    static void put(String key, String value) {
        value(key);
        values.put(key, value);
    }

    /** Writes the settings back to the cache. */
    static void save() throws IOException {
        StringBuilder b = new StringBuilder();
        values.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
        Files.writeString(file(), b);
    }

    /** A setting picked from a list of options, kept under its key. */
    public static class Choice {
        final String key;
        final String[] options;

        public Choice(String key, String[] options) {
            this.key = key;
            this.options = options;
            if (value(key) == null) put(key, options[0]);
        }

        public int get() {
            String v = value(key);
            for (int i = 0; i < options.length; i++) if (options[i].equals(v)) return i;
            return -1;
        }

        void set(int index) {
            put(key, options[index]);
        }
    }
}
