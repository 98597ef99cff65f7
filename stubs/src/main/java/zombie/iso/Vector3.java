// Stand-in for Project Zomboid: a 3D vector.
package zombie.iso;

public class Vector3 {
    public float x, y, z;

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** Turns the vector about the y axis by the angle in radians. */
    public Vector3 rotatey(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        float nx = c * x + s * z, nz = -s * x + c * z;
        x = nx;
        z = nz;
        return this;
    }
}
