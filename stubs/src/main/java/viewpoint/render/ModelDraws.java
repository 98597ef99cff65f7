// Stand-in for Project Viewpoint: the models queued for drawing this frame.
package viewpoint.render;

import java.util.Arrays;

import org.joml.Matrix4f;

import viewpoint.core.Frame;

public class ModelDraws {
    /** Floats a draw: the model matrix (0..15) and, at 60, its position in render space. */
    static final int STRIDE = 68;

    private float[] values = new float[64 * STRIDE];
    private int[] material = new int[64];
    private int count;
    /** The vehicle materials the draws refer to. */
    public final VehicleMaterials vehicles = new VehicleMaterials();

    public int count() {
        return count;
    }

    public int material(int index) {
        return material[index];
    }

    public void clear() {
        count = 0;
        vehicles.clear();
    }

    /** Queues a model with its vehicle material (or -1) and its model matrix; returns its index. */
    public int add(Frame frame, Object model, int vehicleMaterial, Matrix4f transform) {
        if (count == material.length) {
            values = Arrays.copyOf(values, count * 2 * STRIDE);
            material = Arrays.copyOf(material, count * 2);
        }
        int o = count * STRIDE;
        Arrays.fill(values, o, o + STRIDE, 0f);
        transform.get(values, o);
        values[o + 60] = transform.m30();
        values[o + 61] = transform.m31();
        values[o + 62] = transform.m32();
        material[count] = vehicleMaterial;
        return count++;
    }
}
