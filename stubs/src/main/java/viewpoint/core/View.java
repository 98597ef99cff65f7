// Stand-in for Project Viewpoint: the first-person view switches.
package viewpoint.core;

public class View {
    public static boolean enabled = true;
    public static boolean thirdPerson;
}
