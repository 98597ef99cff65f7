package vptw;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Selects the {@code trueweathers} shader pack as Viewpoint's active pack a few seconds after the
 * first tick, and sets Viewpoint's shading mode to Modern. Runs once until {@link #reset()}; the
 * player can turn it off in Mod Options.
 *
 * <p>Everything is reached reflectively: Viewpoint is an optional dependency and must not be
 * referenced at class-load or verification time.
 */
public final class PackSelect {
    private PackSelect() {
    }

    /** How long after the first tick to wait before selecting. */
    private static final long WAIT_NS = 3_000_000_000L;

    /** The shading mode index the pack needs (Modern). */
    private static final int MODERN = 1;

    private static long firstSeen;
    private static boolean done;

    static void tick(long now) {
        if (done) {
            return;
        }
        // The first call only records the time, with 0 meaning not seen yet. If the first tick is
        // at 1_000 ns, selection waits until now reaches 3_000_001_000.
        if (firstSeen == 0L) {
            firstSeen = now;
            return;
        }
        if (now - firstSeen < WAIT_NS) {
            return;
        }
        // The latch is set before the option check and before select, so one attempt is made per
        // reset even when it fails or is switched off.
        done = true;
        if (!Settings.usePack) {
            Log.info("shader pack: \"Use the True Weathers shader pack\" is off; Viewpoint's choice is kept");
            return;
        }
        try {
            Log.info(select());
        } catch (Throwable failure) {
            Log.warn("shader pack: could not select the True Weathers pack (" + failure
                    + "); pick it in Viewpoint's settings");
        }
    }

    /** Forget the latch so the next world picks the pack again. */
    static void reset() {
        done = false;
        firstSeen = 0L;
    }

    /** @return the message to log with the result */
    static String select() throws Exception {
        Class<?> graphics = Class.forName("viewpoint.platform.Graphics");
        Object packSetting = field(graphics, "pack").get(null);
        Object modeSetting = field(graphics, "mode").get(null);
        // Null fields mean Viewpoint's graphics settings are not initialised yet.
        if (packSetting == null || modeSetting == null) {
            return "shader pack: Viewpoint's graphics settings are not ready; the pack is not selected";
        }

        Class<?> choice = Class.forName("viewpoint.platform.LiveSettings$Choice");
        String[] options = (String[]) field(choice, "options").get(packSetting);
        int wanted = index(options, PackInstaller.ID);
        if (wanted < 0) {
            // the pack was installed this session; Viewpoint cannot select what it has not
            // listed yet. the player can pick it themselves, and the next load will find it
            return "shader pack: True Weathers is not in Viewpoint's pack list yet (just installed); "
                    + "it is selected next time you load in";
        }

        Method get = choice.getMethod("get");
        Method set = choice.getDeclaredMethod("set", int.class);
        set.setAccessible(true);
        // previous can be -1 or past the end of options. Both uses below check the range before
        // indexing.
        int previous = (int) get.invoke(packSetting);
        int mode = (int) get.invoke(modeSetting);
        // The one-time Default carry runs only when nothing needs changing. Switching packs
        // carries from the previous pack instead.
        if (previous == wanted && mode == MODERN) {
            // already selected: only the one-time settings carry is left to do
            PackFollow.startOnce();
            return "shader pack: True Weathers & Lighting is the pack in use";
        }

        // The pack is set before the mode, and the mode is written only when it differs.
        set.invoke(packSetting, wanted);
        if (mode != MODERN) {
            set.invoke(modeSetting, MODERN);
        }
        // carry the previous pack's quality and render settings across too
        PackFollow.carry(previous >= 0 && previous < options.length ? options[previous] : null);
        Method edited = Class.forName("viewpoint.platform.SettingsWindow").getDeclaredMethod("edited");
        edited.setAccessible(true);
        edited.invoke(null);
        return "shader pack: selected True Weathers & Lighting (was '"
                + (previous >= 0 && previous < options.length ? options[previous] : "?") + "'"
                + (mode != MODERN ? ", shading set to Modern" : "")
                + "). Turn \"Use the True Weathers shader pack\" off in Mod Options to keep your own choice.";
    }

    /**
     * Exact, case-sensitive match. Null entries never match, but packId must not be null.
     */
    static int index(String[] options, String packId) {
        if (options == null) return -1;
        for (int i = 0; i < options.length; i++) {
            if (packId.equals(options[i])) return i;
        }
        return -1;
    }

    private static Field field(Class<?> holder, String name) throws NoSuchFieldException {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
