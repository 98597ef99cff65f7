// Stand-in for the ZombieBuddy mod loader: weaves a mod's @Patch classes, keeps its Lua classes, starts it.
package me.zed_0xff.zombie_buddy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.jar.asm.Type;
import net.bytebuddy.pool.TypePool;

import static net.bytebuddy.matcher.ElementMatchers.named;

/**
 * Scans the class path for classes in the main class's package and records those marked with
 * Exposer.LuaClass in a static map by table name. For each Patch class whose target class and
 * method exist, it rewrites the Patch.* annotations into Byte Buddy Advice annotations and builds
 * advice for the named method. All advice for one target class goes into a single compound
 * visitor, with patches found later placed in front. A retransforming Byte Buddy agent installs
 * these visitors before the main class's static main is invoked by reflection. call then looks up
 * a recorded class and invokes a public method with the matching name and argument count, so it
 * finds only tables recorded by an earlier load. Failures in finding classes, building patches or
 * running main are logged to standard output and skipped rather than thrown.
 */
public final class Loader {
    private static final String PATCH = "Lme/zed_0xff/zombie_buddy/Patch$";
    private static final String ADVICE = "Lnet/bytebuddy/asm/Advice$";
    private static final String TYPING = "Lnet/bytebuddy/implementation/bytecode/assign/Assigner$Typing;";

    /** The mod's Lua classes by table name. */
    private static final Map<String, Class<?>> lua = new HashMap<>();

    private Loader() {
    }

    /**
     * Finds the classes of {@code mainClass}'s package on the class path, weaves their patches,
     * keeps their Lua classes and runs {@code mainClass.main(new String[0])}.
     */
    public static void load(String mainClass) {
        ClassLoader loader = Loader.class.getClassLoader();
        String pkg = mainClass.substring(0, mainClass.lastIndexOf('.') + 1).replace('.', '/');
        Map<String, List<AsmVisitorWrapper>> byType = new LinkedHashMap<>();
        for (String name : scan(pkg)) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (Throwable t) {
                log("cannot load " + name + ": " + t);
                continue;
            }
            Exposer.LuaClass luaClass = c.getAnnotation(Exposer.LuaClass.class);
            if (luaClass != null) {
                lua.put(luaClass.name(), c);
                log("Lua class " + luaClass.name() + " = " + name);
            }
            Patch patch = c.getAnnotation(Patch.class);
            if (patch == null) continue;
            Class<?> target;
            try {
                target = Class.forName(patch.className(), false, loader);
            } catch (Throwable t) {
                log("skipped " + name + ": " + patch.className() + " is absent");
                continue;
            }
            if (Arrays.stream(target.getDeclaredMethods()).noneMatch(m -> m.getName().equals(patch.methodName()))) {
                log("skipped " + name + ": " + patch.className() + "." + patch.methodName() + " is absent");
                continue;
            }
            try {
                byte[] bytes = advice(read(loader, name));
                ClassFileLocator locator = new ClassFileLocator.Compound(
                        ClassFileLocator.Simple.of(name, bytes), ClassFileLocator.ForClassLoader.of(loader));
                Advice advice = Advice.to(TypePool.Default.of(locator).describe(name).resolve(), locator);
                // the first visitor of a compound is the outermost: listed in reverse, the first patch found exits first
                byType.computeIfAbsent(patch.className(), k -> new ArrayList<>()).add(0, advice.on(named(patch.methodName())));
                log("patch " + name + " -> " + patch.className() + "." + patch.methodName());
            } catch (Throwable t) {
                log("failed " + name + ": " + t);
            }
        }
        if (!byType.isEmpty()) {
            AgentBuilder agent = new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly());
            for (Map.Entry<String, List<AsmVisitorWrapper>> e : byType.entrySet()) {
                AsmVisitorWrapper visitor = new AsmVisitorWrapper.Compound(e.getValue());
                agent = agent.type(named(e.getKey())).transform((b, type, cl, module, pd) -> b.visit(visitor));
            }
            agent.installOn(ByteBuddyAgent.install());
        }
        try {
            Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } catch (ClassNotFoundException e) {
            log(mainClass + " is absent: the mod was not started");
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            log(mainClass + ".main failed: " + cause);
            cause.printStackTrace();
        }
    }

    /** Calls the public static method {@code method} of Lua table {@code table} with these arguments. */
    public static Object call(String table, String method, Object... args) throws Exception {
        Class<?> c = lua.get(table);
        if (c == null) throw new IllegalArgumentException("no Lua table " + table);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        }
        throw new IllegalArgumentException("no " + table + "." + method + " with " + args.length + " arguments");
    }

    /** The class names under package path {@code pkg} in every class path entry, sorted. */
    private static TreeSet<String> scan(String pkg) {
        TreeSet<String> names = new TreeSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    Path dir = path.resolve(pkg);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.map(f -> path.relativize(f).toString().replace(File.separatorChar, '/'))
                                .forEach(f -> addClass(names, f));
                    }
                } else if (Files.isRegularFile(path)) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        jar.stream().map(j -> j.getName()).filter(f -> f.startsWith(pkg))
                                .forEach(f -> addClass(names, f));
                    }
                }
            } catch (IOException e) {
                log("cannot read " + entry + ": " + e);
            }
        }
        return names;
    }

    private static void addClass(TreeSet<String> names, String file) {
        if (file.endsWith(".class")) names.add(file.substring(0, file.length() - 6).replace('/', '.'));
    }

    private static byte[] read(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /** The patch class with its Patch.* method and parameter annotations turned into Advice's own. */
    private static byte[] advice(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exc)) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String d, boolean visible) {
                        return d.startsWith(PATCH) ? mapped(d, v -> super.visitAnnotation(v, true))
                                : super.visitAnnotation(d, visible);
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int p, String d, boolean visible) {
                        return d.startsWith(PATCH) ? mapped(d, v -> super.visitParameterAnnotation(p, v, true))
                                : super.visitParameterAnnotation(p, d, visible);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /** Collects a Patch.* annotation's values and writes the matching Advice annotation at its end. */
    private static AnnotationVisitor mapped(String desc, Function<String, AnnotationVisitor> out) {
        Map<String, Object> values = new HashMap<>();
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                values.put(name, value);
            }

            @Override
            public void visitEnd() {
                String kind = desc.substring(PATCH.length(), desc.length() - 1);
                AnnotationVisitor a;
                switch (kind) {
                    case "OnEnter":
                        a = out.apply(ADVICE + "OnMethodEnter;");
                        if (Boolean.TRUE.equals(values.get("skipOn"))) {
                            a.visit("skipOn", Type.getType(ADVICE + "OnNonDefaultValue;"));
                        }
                        break;
                    case "OnExit":
                        a = out.apply(ADVICE + "OnMethodExit;");
                        Type thrown = (Type) values.get("onThrowable");
                        if (thrown != null && !thrown.getDescriptor().equals(PATCH + "NoException;")) {
                            a.visit("onThrowable", thrown);
                        }
                        break;
                    case "Argument":
                        a = out.apply(ADVICE + "Argument;");
                        a.visit("value", values.get("value"));
                        a.visitEnum("typing", TYPING, "DYNAMIC");
                        break;
                    case "Return":
                        a = out.apply(ADVICE + "Return;");
                        a.visit("readOnly", values.getOrDefault("readOnly", true));
                        a.visitEnum("typing", TYPING, "DYNAMIC");
                        break;
                    case "This":
                        a = out.apply(ADVICE + "This;");
                        a.visit("optional", true);
                        a.visitEnum("typing", TYPING, "DYNAMIC");
                        break;
                    case "AllArguments":
                        a = out.apply(ADVICE + "AllArguments;");
                        a.visitEnum("typing", TYPING, "DYNAMIC");
                        break;
                    default:
                        throw new IllegalStateException("unknown annotation " + desc);
                }
                a.visitEnd();
            }
        };
    }

    private static void log(String message) {
        System.out.println("[ZombieBuddy] " + message);
    }
}
