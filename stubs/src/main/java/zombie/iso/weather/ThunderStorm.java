// Stand-in for Project Zomboid: the thunder storm, its clouds and its thunder events.
package zombie.iso.weather;

import java.util.ArrayList;

public class ThunderStorm {
    private final ArrayList<ThunderCloud> clouds = new ArrayList<>();

    public ArrayList<ThunderCloud> getClouds() {
        return clouds;
    }

    /** A strike at world square x, y: heard, with lightning, far away. A heard one is followed by the storm's clap. */
    public void enqueueThunderEvent(int x, int y, boolean audible, boolean lightning, boolean far) {
        if (audible) noise(far ? "thunderfar" : "thunder");
    }

    /** The storm plays one of its thunder sounds; nothing is heard here. */
    public void noise(String soundName) {
    }

    /** A storm cell moving over the map. */
    public static class ThunderCloud {
        public boolean running = true;
        public float currentX, currentY, radius, strength;

        public ThunderCloud(float x, float y, float radius, float strength) {
            currentX = x;
            currentY = y;
            this.radius = radius;
            this.strength = strength;
        }

        public boolean isRunning() {
            return running;
        }

        public float getCurrentX() {
            return currentX;
        }

        public float getCurrentY() {
            return currentY;
        }

        public float getRadius() {
            return radius;
        }

        public float getStrength() {
            return strength;
        }
    }
}
