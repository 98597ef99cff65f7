package vptw;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import zombie.ZomboidFileSystem;

/**
 * Entry point of the lighting.
 */
public class TLMain {
    public static final String VERSION = "3.21.4";

    /**
     * Only warns when the standalone True Lighting mod is loaded too; otherwise initializes the lighting and logs
     * which features are available.
     */
    static void start() {
        try {
            // initialize=false only tests whether the class exists, without running its static
            // initializers. Absence throws and is caught below.
            Class.forName("vptl.Main", false, TLMain.class.getClassLoader());
            TLLog.warn("the separate \"Project Viewpoint: True Lighting\" mod is enabled too. It is part of True"
                    + " Weathers & Lighting now: disable it in the mod list. Until then the lighting here stays off"
                    + " so nothing is applied twice.");
            // Returning here also skips TLVP.init and the old pack removal.
            TLSettings.enabled = false;
            return;
        } catch (Throwable absent) {
            // standalone mod not present
        }
        TLLog.info("lighting " + VERSION + " loading");
        TLVP.init();
        // Available and unavailable features are listed separately.
        StringBuilder ok = new StringBuilder(), bad = new StringBuilder();
        feature(ok, bad, "scene feed", TLVP.feedOk);
        feature(ok, bad, "fire flicker", TLVP.lightsOk);
        feature(ok, bad, "flashlight rig", TLVP.flashOk);
        feature(ok, bad, "eye adaptation", TLVP.meterOk);
        feature(ok, bad, "shader uniforms v3", TLVP.uniformsOk);
        feature(ok, bad, "camera state", TLVP.cameraOk);
        TLLog.info("ready: " + ok + (bad.length() > 0 ? " | unavailable: " + bad : ""));
        removeOldPack();
    }

    /**
     * Deletes a leftover True Lighting shader pack from viewpoint-shaderpacks/truelighting in the cache directory.
     * The header line of pack.properties is checked first, so a folder of the same name that is not this pack
     * stays untouched.
     */
    static void removeOldPack() {
        try {
            File cacheDir = new File(ZomboidFileSystem.instance.getCacheDir(),
                    "viewpoint-shaderpacks" + File.separator + "truelighting");
            Path dir = cacheDir.toPath();
            Path props = dir.resolve("pack.properties");
            // No properties file means no pack of ours, so nothing is deleted.
            if (!Files.isRegularFile(props)) return;
            List<String> head = Files.readAllLines(props, StandardCharsets.UTF_8);
            if (head.isEmpty() || !head.get(0).startsWith("# Project Viewpoint: True Lighting shader pack")) return;
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order lists children before their parent directory, so directories are
                // empty when their turn comes. Failed deletes are ignored here and caught by the
                // check below.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            // Turns a partial delete into the warning below instead of a success message.
            if (Files.exists(dir)) throw new IOException("some of it could not be deleted");
            TLLog.info("removed the old True Lighting shader pack from " + dir
                    + " (True Lighting no longer ships a pack)");
        } catch (Throwable t) {
            TLLog.warn("old True Lighting shader pack could not be removed (" + t
                    + "); you can delete viewpoint-shaderpacks/truelighting yourself");
        }
    }

    private static void feature(StringBuilder ok, StringBuilder bad, String name, boolean on) {
        StringBuilder b = on ? ok : bad;
        // Separators go only between names, so a list with one entry has no comma.
        if (b.length() > 0) b.append(", ");
        b.append(name);
    }
}
