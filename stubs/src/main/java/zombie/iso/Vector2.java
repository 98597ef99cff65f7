// Stand-in for Project Zomboid: a 2D vector.
package zombie.iso;

public class Vector2 {
    public float x, y;
}
