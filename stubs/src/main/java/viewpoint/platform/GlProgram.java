// Stand-in for Project Viewpoint: a linked shader program. It keeps the uniforms its source declares and the values set
// on them; nothing is compiled.
package viewpoint.platform;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlProgram {
    private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+\\w+\\s+([^;]+);");
    private static final ArrayList<GlProgram> all = new ArrayList<>();
    private static int links;

    public final String name;
    private final LinkedHashSet<String> uniforms = new LinkedHashSet<>();
    private final HashMap<String, float[]> values = new HashMap<>();

    private GlProgram(String name, String source) {
        this.name = name;
        Matcher m = UNIFORM.matcher(source == null ? "" : source);
        while (m.find()) {
            for (String part : m.group(1).split(",")) {
                String id = part.replaceAll("[\\[=].*", "").trim();
                if (!id.isEmpty()) uniforms.add(id);
            }
        }
    }

    /** Drops the programs of the last link; the pack's programs are linked anew. */
    static void relink() {
        all.clear();
        links++;
    }

    static GlProgram link(String name, String source) {
        GlProgram p = new GlProgram(name, source);
        all.add(p);
        return p;
    }

    /** The program made from the named shader file, or null. */
    public static GlProgram named(String name) {
        for (GlProgram p : all) if (p.name.equals(name)) return p;
        return null;
    }

    /** How many times the programs have been linked. */
    public static int links() {
        return links;
    }

    public static void forEach(Consumer<GlProgram> each) {
        for (GlProgram p : new ArrayList<>(all)) each.accept(p);
    }

    /** The pack the programs were linked from. */
    public static ShaderPacks.Active pack() {
        return ShaderPacks.drawn();
    }

    public boolean has(String uniform) {
        return uniforms.contains(uniform);
    }

    /** Nothing is bound: the values are kept per program. */
    public void use() {
    }

    /** The last value set on the uniform, or null. */
    public float[] value(String uniform) {
        return values.get(uniform);
    }

    private void put(String uniform, float... v) {
        if (has(uniform)) values.put(uniform, v);
    }

    public void set(String uniform, float x) {
        put(uniform, x);
    }

    public void set(String uniform, float x, float y) {
        put(uniform, x, y);
    }

    public void set(String uniform, float x, float y, float z) {
        put(uniform, x, y, z);
    }

    public void set(String uniform, float x, float y, float z, float w) {
        put(uniform, x, y, z, w);
    }

    public void set(String uniform, org.joml.Matrix4f m) {
        put(uniform, m.get(new float[16]));
    }

    public void setInt(String uniform, int v) {
        put(uniform, v);
    }

    public void setFloats(String uniform, FloatBuffer b) {
        float[] v = new float[b.remaining()];
        b.get(b.position(), v);
        put(uniform, v);
    }

    public void setVec4s(String uniform, FloatBuffer b) {
        setFloats(uniform, b);
    }
}
