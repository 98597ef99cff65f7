// Stand-in for Project Viewpoint: a shader pack as listed: its id, name and options.
package viewpoint.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

public class ShaderPack {
    public final String id;
    public String name;
    /** Options from pack.properties lines "option.NAME=value". */
    final LinkedHashMap<String, String> options = new LinkedHashMap<>();

    ShaderPack(String id) {
        this.id = id;
        this.name = id;
    }

    /** Reads name and options from the pack folder's pack.properties. */
    static ShaderPack load(Path dir) throws IOException {
        ShaderPack p = new ShaderPack(dir.getFileName().toString());
        for (String line : Files.readAllLines(dir.resolve("pack.properties"), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("name")) p.name = value;
            else if (key.startsWith("option.")) p.options.put(key.substring(7), value);
        }
        return p;
    }

    /** The option's value, or null when the pack has no such option. */
    public String option(String name) {
        return options.get(name);
    }
}
