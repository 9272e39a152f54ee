// Stand-in for the host's ReflectionUtils: only what the project calls, written from its callers.
package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Field access by reflection. */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The field of that name declared by the class or one of its superclasses, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The field's value on target (the field is made accessible). */
    public static Object getField(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
