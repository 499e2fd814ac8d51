/*
 * Reflection helper used while building the update dialog. A field that is missing or cannot be
 * set is only printed, so the caller goes on building.
 */
package app.update.util;

import java.lang.reflect.Field;

public final class ReflectUtils {

    private ReflectUtils() {}

    /**
     * Sets fieldName on target, looking on the target's class first and then up its superclasses,
     * so a private field of ProgressBar is found from an instance of a subclass too.
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        try {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    field.set(target, value);
                    return;
                } catch (NoSuchFieldException ignored) {
                    // Not declared here: try the superclass.
                }
            }
            throw new NoSuchFieldException(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
