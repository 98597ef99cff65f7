// Stand-in for Project Zomboid's Lua (Kahlua): a table a Lua script hands to Java.
package se.krka.kahlua.vm;

import java.util.LinkedHashMap;

public class KahluaTable {
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

    public void rawset(Object key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    public Object rawget(Object key) {
        return map.get(key);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
