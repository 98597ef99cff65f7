// Stand-in for Project Viewpoint: the free camera switch.
package viewpoint.input;

public class FreeCam {
    public static boolean active;
}
