package eu.prideno.utils;

import eu.prideno.common.sdb.RecordTypeCaster;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Moves values between text fields (a form, a record) and objects, field by field name.
 */
public class DatabaseDtoExchange {

    /**
     * New object of the class (no-arg constructor) with each field whose name is in the map set
     * from its text; fields without a value keep their defaults.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T toObject(Map<String, String> fields, Class<T> aClass) {
        try {
            // Private no-arg constructors work too; a class without one fails with the
            // RuntimeException below.
            var constructor = aClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Declared fields only, so inherited fields are never set.
            for (Field field : aClass.getDeclaredFields()) {
                // A key mapped to null still counts; an enum field then gets null.
                if (Modifier.isStatic(field.getModifiers()) || !fields.containsKey(field.getName()))
                    continue;
                String text = fields.get(field.getName());
                Class<?> type = field.getType();
                // Enum text must match a constant name exactly, else an uncaught
                // IllegalArgumentException escapes.
                Object value = type.isEnum()
                        ? (text == null || text.isEmpty() ? null : Enum.valueOf((Class<Enum>) type, text))
                        : RecordTypeCaster.setValueForClass(text, type);
                // A primitive cannot hold null, so it keeps its default instead of failing.
                if (value == null && type.isPrimitive())
                    continue;
                field.setAccessible(true);
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Cannot fill " + aClass.getName() + " from fields", ex);
        }
    }
}
