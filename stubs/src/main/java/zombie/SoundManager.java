// Stand-in for Project Zomboid: the sound manager. Nothing is heard here; it records what was played.
package zombie;

import java.util.ArrayList;

import zombie.iso.IsoGridSquare;

public class SoundManager {
    public static final SoundManager instance = new SoundManager();

    /** One played sound: its name, square, radius and volume. */
    public record Played(String name, IsoGridSquare square, float radius, float volume) {
    }

    public final ArrayList<Played> played = new ArrayList<>();

    public void PlayWorldSound(String name, IsoGridSquare square, float pitchVar, float radius, float volume,
            boolean ignoreOutside) {
        played.add(new Played(name, square, radius, volume));
    }
}
