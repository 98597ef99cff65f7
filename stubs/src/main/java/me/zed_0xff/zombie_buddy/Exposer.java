// Stand-in for the ZombieBuddy mod loader: marks a class handed to Lua under a global name.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class Exposer {
    private Exposer() {
    }

    /** The class's public static methods become the Lua table {@code name}. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LuaClass {
        String name();
    }
}
