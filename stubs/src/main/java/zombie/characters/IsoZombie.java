// Stand-in for Project Zomboid: a zombie.
package zombie.characters;

public class IsoZombie extends IsoGameCharacter {
    public boolean crawling;

    public boolean isCrawling() {
        return crawling;
    }
}
