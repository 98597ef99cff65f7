// Stand-in for Project Viewpoint: the shader files a pack's programs are made from.
package viewpoint.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Shaders {
    /** The folder the shader files are read from, set by the example. */
    public static Path folder;

    /** The text of the shader file, for the pack being linked. */
    public static String read(String name, ShaderPacks.Active active) throws IOException {
        return Files.readString(folder.resolve(name), StandardCharsets.UTF_8);
    }
}
