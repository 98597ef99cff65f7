package vptw;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zombie.ZomboidFileSystem;
import zombie.gameStates.ChooseGameInfo;

public final class PackInstaller {
    private PackInstaller() {
    }

    /**
     * Used as the installed folder name, as the option name PackSelect looks up in Viewpoint's
     * pack list, and as prune's guard on the destination folder name.
     */
    static final String ID = "trueweathers";

    private static final String MODID = "ViewpointTrueWeathers";

    private static final String PACKS_DIR = "viewpoint-shaderpacks";

    /**
     * Copy the bundled shader pack into Viewpoint's pack folder so Viewpoint lists it. Best
     * effort: if anything goes wrong it logs and the mod still works.
     */
    static void install() {
        try {
            Path source = bundled();
            if (source == null) {
                Log.warn("shader pack: bundled copy not found; skipped");
                return;
            }
            // The destination is the cache folder's viewpoint-shaderpacks/trueweathers.
            Path dest = new File(ZomboidFileSystem.instance.getCacheDir(),
                    PACKS_DIR + File.separator + ID).toPath();
            // skip if the installed pack's first line matches the bundled one's
            String bundledVersion = firstLine(source.resolve("pack.properties"));
            Path installedProps = dest.resolve("pack.properties");
            // If the installed pack.properties is missing, the pack is always recopied.
            if (Files.isRegularFile(installedProps) && bundledVersion.equals(firstLine(installedProps))) {
                Log.debug("shader pack up to date");
                return;
            }
            // The copy overwrites existing files. Prune runs after it, so its comparison is
            // against a destination that already holds every bundled file.
            int copied = copy(source, dest);
            // a file removed from the bundled pack between versions would otherwise stay behind;
            // the bundled copy is authoritative here
            int removed = prune(source, dest);
            Log.info("installed the \"True Weathers\" shader pack (" + copied + " files"
                    + (removed > 0 ? ", " + removed + " old ones removed" : "")
                    + ") to " + dest
                    + ". Pick it in Viewpoint's settings (Delete > Graphics > Shaders); if it is not listed yet, restart once.");
        } catch (Throwable failure) {
            Log.warn("shader pack could not be installed (" + failure + "); the mod works without it");
        }
    }

    /**
     * Filters Viewpoint's list of left-out Iris packs: a pack that is already installed as a
     * Viewpoint pack (its folder under the Viewpoint pack folder has a {@code pack.properties})
     * is dropped from the list.
     */
    public static Map<String, String> withoutViewpointPacks(Map<String, String> leftOut) {
        // Null or empty input is returned as the same instance, not copied.
        if (leftOut == null || leftOut.isEmpty()) {
            // nothing to filter
            return leftOut;
        }
        return withoutViewpointPacks(leftOut,
                new File(ZomboidFileSystem.instance.getCacheDir(), PACKS_DIR));
    }

    static Map<String, String> withoutViewpointPacks(Map<String, String> leftOut, File destination) {
        // A LinkedHashMap keeps the original order of the packs that stay. Null keys are kept,
        // because they never count as installed.
        Map<String, String> answer = new LinkedHashMap<>();
        for (var pack : leftOut.entrySet()) {
            String key = pack.getKey();
            boolean moved = key != null && new File(new File(destination, key), "pack.properties").isFile();
            if (!moved) {
                answer.put(key, pack.getValue());
            }
        }
        return answer;
    }

    /** Locate the pack inside this mod's folder using the loader's own helper, then by walking up from the jar. */
    private static Path bundled() {
        try {
            // The loader's mod details are tried first. Any failure there falls through to the
            // jar-location search.
            ChooseGameInfo.Mod info = ChooseGameInfo.getModDetails(MODID);
            if (info != null && info.getCommonDir() != null) {
                Path here = Path.of(info.getCommonDir()).resolve("shaderpacks").resolve(ID);
                if (Files.isRegularFile(here.resolve("pack.properties"))) return here;
            }
        } catch (Throwable e) {
            Log.debug("shader pack: mod details unavailable (" + e + ")");
        }
        try {
            Path jar = Path.of(PackInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return besideJar(jar);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Walk up to six levels from the jar and test the sibling
     * {@code common/shaderpacks/trueweathers} at each level.
     */
    private static Path besideJar(Path jar) {
        Path at = jar;
        // The first candidate is beside the jar's own folder, then up to five more ancestors. The
        // search stops early at the filesystem root.
        for (int i = 0; i < 6 && at != null; i++) {
            at = at.getParent();
            if (at == null) return null;
            Path candidate = at.resolve("common").resolve("shaderpacks").resolve(ID);
            if (Files.isRegularFile(candidate.resolve("pack.properties"))) return candidate;
        }
        return null;
    }

    /**
     * A file from this mod's {@code common/} folder, whatever the jar's load location: the
     * loader's mod details first, then walking up from the jar like {@link #besideJar} does.
     * Null if it cannot be found.
     */
    static Path commonFile(String name) {
        try {
            ChooseGameInfo.Mod info = ChooseGameInfo.getModDetails(MODID);
            if (info != null && info.getCommonDir() != null) {
                Path here = Path.of(info.getCommonDir()).resolve(name);
                if (Files.isRegularFile(here)) return here;
            }
        } catch (Throwable e) {
            Log.debug("mod details unavailable (" + e + ")");
        }
        try {
            Path at = Path.of(PackInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 6 && at != null; i++) {
                at = at.getParent();
                if (at == null) return null;
                Path candidate = at.resolve("common").resolve(name);
                if (Files.isRegularFile(candidate)) return candidate;
            }
        } catch (Throwable e) {
            // no location, no file
        }
        return null;
    }

    private static String firstLine(Path file) throws IOException {
        // Read as UTF-8, so a malformed file throws, and install's catch reports it. An empty file
        // gives "".
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        return lines.isEmpty() ? "" : lines.get(0).trim();
    }

    /**
     * Remove files the bundled pack no longer ships, then any folders left empty. Guarded twice
     * over: the destination must be a {@code trueweathers} folder (the one pack this installer
     * owns), and only paths strictly inside it are touched. Returns the count removed.
     */
    static int prune(Path source, Path dest) throws IOException {
        if (dest == null || !Files.isDirectory(dest)) return 0;
        // Only a folder named trueweathers is ever pruned, so a wrong dest cannot empty some other
        // directory.
        if (!dest.getFileName().toString().equals(ID)) {
            return 0;
        }
        // collect first, delete after, so the walk does not run over files being deleted
        List<Path> stale = new ArrayList<>();
        try (var walker = Files.walk(dest)) {
            for (Path path : (Iterable<Path>) walker::iterator) {
                if (!Files.isRegularFile(path)) continue;
                Path relative = dest.relativize(path);
                // Path.startsWith compares whole name elements, so only a real ".." segment
                // matches, not a file named "..x".
                if (relative.startsWith("..")) continue; // containment belt and suspenders
                // Resolving the string rather than the Path lets the two trees sit on different
                // file systems.
                if (!Files.exists(source.resolve(relative.toString()))) stale.add(path);
            }
        }
        for (Path path : stale) {
            Files.deleteIfExists(path);
        }
        // deepest first, so a directory is empty by the time it is reached
        try (var walker = Files.walk(dest)) {
            List<Path> dirs = new ArrayList<>();
            for (Path path : (Iterable<Path>) walker::iterator) {
                if (Files.isDirectory(path) && !path.equals(dest)) dirs.add(path);
            }
            // Deeper paths have more name elements: a/b/c (3) is handled before a/b (2).
            dirs.sort((a, b) -> b.getNameCount() - a.getNameCount());
            for (Path dir : dirs) {
                try (var children = Files.list(dir)) {
                    // Non-empty folders are left in place. The destination itself is never
                    // deleted.
                    if (children.findAny().isEmpty()) Files.delete(dir);
                }
            }
        }
        // Only files are counted. Removed empty folders are not.
        return stale.size();
    }

    private static int copy(Path source, Path dest) throws IOException {
        int[] count = {0};
        try (var walker = Files.walk(source)) {
            for (Path src : (Iterable<Path>) walker::iterator) {
                // Resolved by string for the same reason as in prune. Files.walk lists a folder
                // before its contents.
                Path target = dest.resolve(source.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
                    count[0]++;
                }
            }
        }
        return count[0];
    }
}
