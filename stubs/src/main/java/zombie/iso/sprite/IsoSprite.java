// Stand-in for Project Zomboid: a tile sprite, known by name.
package zombie.iso.sprite;

public class IsoSprite {
    public final String name;

    public IsoSprite(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
