// Stand-in for Project Zomboid: a model's script entry.
package zombie.scripting.objects;

public class ModelScript {
    public final String name;

    public ModelScript(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
