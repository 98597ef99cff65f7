// Stand-in for the ZombieBuddy mod loader: the patch annotations a mod's @Patch classes carry.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class whose advice methods are woven into {@code className.methodName}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    String className();

    String methodName();

    /** Runs before the method; with skipOn, a true result skips the method. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
        boolean skipOn() default false;
    }

    /** Runs after the method; with onThrowable, also when it throws. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
        Class<? extends Throwable> onThrowable() default NoException.class;
    }

    /** The patched method's argument at the index. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();
    }

    /** The patched method's return value; a write replaces it when not read-only. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Return {
        boolean readOnly() default true;
    }

    /** The instance the patched method runs on. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface This {
    }

    /** All of the patched method's arguments. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface AllArguments {
    }

    /** onThrowable's default: the exit runs only on a normal return. */
    final class NoException extends Throwable {
        private NoException() {
        }
    }
}
