package vptw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zombie.ZomboidFileSystem;

/** The bundled pack is copied into the cache, skipped when up to date, and pruned on update. */
class PackInstallerTest {
    @TempDir
    Path cache;

    @Test
    void installsSkipsAndPrunes() throws Exception {
        String before = ZomboidFileSystem.instance.cacheDir;
        // The cache is redirected to a temporary folder, and the finally restores it for the other
        // tests.
        ZomboidFileSystem.instance.cacheDir = cache.toString();
        try {
            installSkipAndPrune();
        } finally {
            ZomboidFileSystem.instance.cacheDir = before;
        }
    }

    private void installSkipAndPrune() throws Exception {
        Path pack = cache.resolve("viewpoint-shaderpacks/trueweathers");
        Path props = pack.resolve("pack.properties");

        PackInstaller.install();
        // The bundled pack's path is relative, so this needs the project root as its working
        // directory.
        assertEquals(Files.readString(Path.of("common/shaderpacks/trueweathers/pack.properties")), Files.readString(props));

        // same first line: the install is skipped, a stray file stays
        Path stray = pack.resolve("old.glsl");
        // A file the bundle does not ship, used to see whether an install prunes.
        Files.writeString(stray, "x");
        PackInstaller.install();
        assertTrue(Files.exists(stray));

        // an older pack: copied over, and the file the bundle no longer ships is removed
        Files.writeString(props, "# an older version\n");
        PackInstaller.install();
        assertFalse(Files.exists(stray));
        assertTrue(Files.readString(props).startsWith("# Project Viewpoint: True Weathers & Lighting shader pack"));
    }
}
