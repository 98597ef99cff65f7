// Stand-in for Project Zomboid: the game's folders.
package zombie;

public class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();

    /** The cache folder (Zomboid/), set by the example. */
    public String cacheDir = System.getProperty("java.io.tmpdir");

    public String getCacheDir() {
        return cacheDir;
    }
}
