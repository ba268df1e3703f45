package qnext;

import java.lang.reflect.Field;

/** Makes an object without running its constructor, which for a window makes the window. */
public final class Allocate {

    private Allocate() {
    }

    public static <T> T instance(Class<T> type) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }
}
