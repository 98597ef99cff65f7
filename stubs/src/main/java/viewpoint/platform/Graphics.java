// Stand-in for Project Viewpoint: the graphics settings: the shader pack and the shading mode.
package viewpoint.platform;

public class Graphics {
    static LiveSettings.Choice pack;
    static LiveSettings.Choice mode;
}
