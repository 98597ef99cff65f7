/*
 * Starts the program: logs the version, runs VP.init, sorts named features into available and
 * unavailable lists by the VP flags read after that call, logs both lists, then runs
 * PackInstaller.install and TLMain.start.
 */
package vptw;

public class Main {
    public static final String VERSION = "3.21.4";

    public static void main(String[] args) {
        Log.info("Project Viewpoint: True Weathers & Lighting " + VERSION + " loading");
        VP.init();

        StringBuilder on = new StringBuilder();
        StringBuilder off = new StringBuilder();
        // Several names share one flag, so a single false flag lists them all as unavailable.
        feature(on, off, "weather feed", VP.sceneOk);
        feature(on, off, "streak shaping", VP.tuningOk);
        feature(on, off, "lightning world flash", VP.daylightOk);
        feature(on, off, "shader API v9", VP.uniformsOk);
        feature(on, off, "world details", VP.overlayOk);
        feature(on, off, "storms on the horizon, weather profiles, severe blizzards, hail", VP.sceneOk);
        feature(on, off, "lightning shadows", VP.sceneOk);
        feature(on, off, "window glass", VP.overlayOk);
        feature(on, off, "rain on vehicle glass", VP.vehicleGlassOk);
        Log.info("ready: " + on + (off.length() > 0 ? " | unavailable: " + off : ""));
        PackInstaller.install();
        TLMain.start();
    }

    /**
     * Appends the name to on or off by ok, with a comma before every entry but the first.
     */
    private static void feature(StringBuilder on, StringBuilder off, String name, boolean ok) {
        StringBuilder sb = ok ? on : off;
        if (sb.length() > 0) sb.append(", ");
        sb.append(name);
    }
}
