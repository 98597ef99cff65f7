// Stand-in for Project Viewpoint: Viewpoint's settings, by key.
package viewpoint.platform;

import java.util.HashMap;

public class LiveSettings {
    private static final HashMap<String, String> values = new HashMap<>();

    static String value(String key) {
        return values.get(key);
    }

    static void put(String key, String value) {
        values.put(key, value);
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
