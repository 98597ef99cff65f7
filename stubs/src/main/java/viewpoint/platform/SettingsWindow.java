// Stand-in for Project Viewpoint: the settings window; an edit is applied at once.
package viewpoint.platform;

public class SettingsWindow {
    static void edited() throws Exception {
        LiveSettings.save();
        ShaderPacks.apply();
    }
}
