package vptw;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import zombie.ZomboidFileSystem;

/**
 * Carries the quality preset and the render settings of the previously selected shader pack over
 * to the True Weathers pack, so switching packs keeps the player's quality choice.
 *
 * <p>Values are read through {@code LiveSettings} reflectively, matching the rest of this mod, so
 * the agent can load before Viewpoint without touching it at class-load time.
 */
public final class PackFollow {
    private PackFollow() {
    }

    /**
     * Prefix for the Viewpoint class names looked up by string in carry, so nothing here links
     * against Viewpoint.
     */
    private static final String VIEWPOINT = "viewpoint.platform.";

    /** The per-pack settings carried over from the outgoing pack, in application order. */
    static final String[] CARRIED = {"renderScale", "upscaling", "antialiasing"};

    /** Diagnostic: what the last carry changed. */
    public static volatile String last = "";

    /** Set once it has failed, so a broken introspection logs its warning once and then stays out. */
    private static boolean failed;

    /**
     * Pure core, for the tests: given a setting lookup and the outgoing and incoming packs, the
     * assignments that should be made. Empty when either pack is missing, when both are the same,
     * or when the incoming pack's preset is {@code custom}: a player who has set that pack up by
     * hand is not overridden. The outgoing preset is carried unless it is empty or {@code custom};
     * each carried setting only when it differs from the incoming pack's own value.
     */
    static List<String[]> plan(Function<String, String> getter, String out, String in) {
        List<String[]> plan = new ArrayList<>();
        // No pack on either side, or the same pack on both, gives nothing to carry.
        if (out == null || in == null || out.equals(in)) {
            return plan;
        }
        // the incoming pack is on Custom: leave it as the player set it
        if ("custom".equalsIgnoreCase(trim(getter.apply("packPreset." + in)))) {
            return plan;
        }
        // move the quality preset along, unless the outgoing pack has none or is on Custom
        String outPreset = trim(getter.apply("packPreset." + out));
        // The preset is also skipped when it already matches the incoming pack's preset, compared
        // case-insensitively after trimming: outgoing "High" and incoming "high" plan no
        // assignment.
        if (outPreset != null && !outPreset.isEmpty() && !"custom".equalsIgnoreCase(outPreset)
                && !outPreset.equalsIgnoreCase(trim(getter.apply("packPreset." + in)))) {
            // The preset assignment always comes before the render settings, and carry applies the
            // plan in this order.
            plan.add(new String[]{"packPreset." + in, outPreset});
        }
        for (String setting : CARRIED) {
            String from = getter.apply("pack." + out + "." + setting);
            // Render settings are compared exactly, with no trimming or case folding, unlike the
            // preset. A missing or empty outgoing value is never carried.
            if (from != null && !from.isEmpty() && !from.equals(getter.apply("pack." + in + "." + setting))) {
                plan.add(new String[]{"pack." + in + "." + setting, from});
            }
        }
        return plan;
    }

    /**
     * Carry the quality and render settings across, from {@code out} (or the Default pack when
     * there is none) to the True Weathers pack.
     */
    static void carry(String out) {
        if (failed || !Settings.packFollows) {
            return;
        }
        try {
            Class<?> live = Class.forName(VIEWPOINT + "LiveSettings");
            Method value = live.getDeclaredMethod("value", String.class);
            Method put = live.getDeclaredMethod("put", String.class, String.class);
            value.setAccessible(true);
            put.setAccessible(true);
            // A lookup that throws reads as a missing value, so one unreadable key drops that
            // assignment instead of aborting the carry.
            Function<String, String> getter = key -> {
                try {
                    Object found = value.invoke(null, key);
                    return found == null ? null : found.toString();
                } catch (Throwable ignored) {
                    return null;
                }
            };
            // Null or empty means there is no outgoing pack, and the Default pack is used in its
            // place.
            String from = (out == null || out.isEmpty()) ? "default" : out;
            List<String[]> plan = plan(getter, from, "trueweathers");
            // Returning here skips the settings-window refresh and the log, and leaves last as it
            // was.
            if (plan.isEmpty()) {
                return;
            }
            StringBuilder changed = new StringBuilder();
            for (String[] assignment : plan) {
                put.invoke(null, assignment[0], assignment[1]);
                // Each label is either "quality preset" or the last key segment. For example,
                // "pack.trueweathers.renderScale" gives "renderScale", so last reads like "quality
                // preset high, renderScale 0.75".
                String label = assignment[0].startsWith("packPreset.")
                        ? "quality preset"
                        : assignment[0].substring(assignment[0].lastIndexOf('.') + 1);
                changed.append(changed.length() == 0 ? "" : ", ")
                        .append(label).append(' ').append(assignment[1]);
            }
            // let the settings window pick up the changed values
            Method edited = Class.forName(VIEWPOINT + "SettingsWindow").getDeclaredMethod("edited");
            edited.setAccessible(true);
            edited.invoke(null);
            last = changed.toString();
            Log.info("shader pack: the True Weathers pack takes the '" + from + "' pack's quality and render settings ("
                    + last + "); change them for this pack in Viewpoint's settings to keep your own");
        } catch (Throwable failure) {
            // This latch turns off both carry and startOnce for the rest of the session.
            // Assignments already put before the throw stay applied.
            failed = true;
            Log.warn("shader pack: could not carry the render settings over (" + failure
                    + "); set the True Weathers pack's render scale and upscaling in Viewpoint's settings yourself");
        }
    }
    /**
     * Carry the Default pack's settings over to the True Weathers pack once, tracked by a marker
     * file in the cache; once the marker exists this does nothing.
     */
    static void startOnce() {
        if (failed || !Settings.packFollows) {
            return;
        }
        try {
            // The marker name includes the version, so a marker with a different name makes the
            // one-time carry run again.
            File marker = new File(ZomboidFileSystem.instance.getCacheDir(),
                    "TrueWeathers" + File.separator + "pack-follow-3.21.1.done");
            if (marker.exists()) {
                return;
            }
            // carry catches its own failures, so the marker is written whatever carry achieved,
            // and the carry is not repeated.
            carry("default");
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(),
                    "the True Weathers pack took the Default pack's quality and render settings once\n");
        } catch (Throwable failure) {
            Log.warn("shader pack: could not line the pack up with Default (" + failure + ")");
        }
    }

    /**
     * Null-tolerant trim, so a missing setting stays null instead of throwing.
     */
    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
