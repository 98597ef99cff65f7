// Stand-in for Project Viewpoint: the settings window; an edit is applied at once.
package viewpoint.platform;

public class SettingsWindow {
    static int edits;

    static void edited() throws Exception {
        edits++;
        LiveSettings.save();
        ShaderPacks.apply();
    }
}
