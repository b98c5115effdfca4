/*
 * Converts between Java classes and recordset field types. getTypeFromClass chooses the field type
 * used to store values of a class, and setValueForClass parses a stored string back into an object
 * of that class. Both test primitives first, then Number subclasses, and fall back to plain text.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;

import java.math.BigDecimal;

public class RecordTypeCaster {

    public static RecordsetFieldType getTypeFromClass(Class<?> objClass) {
        if (objClass == null)
            return RecordsetFieldType.StringField;
        if (objClass.isPrimitive()) {
            if (objClass == long.class)
                return RecordsetFieldType.LongField;
            if (objClass == int.class)
                return RecordsetFieldType.IntegerField;
            if (objClass == boolean.class)
                return RecordsetFieldType.BooleanField;
            if (objClass == short.class)
                return RecordsetFieldType.IntegerField;
            if (objClass == byte.class)
                return RecordsetFieldType.IntegerField;
            // char counts as an integer field, matching setValueForClass, which reads chars as
            // numeric codes.
            if (objClass == char.class)
                return RecordsetFieldType.IntegerField;
            if (objClass == double.class)
                return RecordsetFieldType.FloatField;
            if (objClass == float.class)
                return RecordsetFieldType.FloatField;
        } else if (Number.class.isAssignableFrom(objClass)) {
            if (objClass == Long.class)
                return RecordsetFieldType.LongField;
            if (objClass == Double.class || objClass == Float.class || objClass == BigDecimal.class)
                return RecordsetFieldType.FloatField;
            // Any other Number, such as Integer or Short, is an integer field. Boolean and
            // Character wrappers are not Numbers and fall through to StringField.
            return RecordsetFieldType.IntegerField;
        }
        return RecordsetFieldType.StringField;
    }

    public static Object setValueForClass(String value, Class<?> objClass) {
        // Null or empty text gives null even for primitive classes.
        if (objClass == null || value == null || value.isEmpty())
            return null;
        if (objClass.isPrimitive()) {
            if (objClass == long.class)
                return Long.valueOf(value);
            if (objClass == int.class)
                return Integer.valueOf(value);
            // Case-sensitive: "1", "true" or "yes" give true, but "True" gives false.
            if (objClass == boolean.class)
                return value.equals("1") || value.startsWith("t") || value.startsWith("y");
            if (objClass == short.class)
                return Short.valueOf(value);
            if (objClass == byte.class)
                return Byte.valueOf(value);
            // The text is a numeric code, so "65" yields 'A'.
            if (objClass == char.class)
                return (char)Integer.parseInt(value);
            if (objClass == double.class)
                return Double.valueOf(value);
            if (objClass == float.class)
                return Float.valueOf(value);
        } else if (Number.class.isAssignableFrom(objClass)) {
            if (objClass == Long.class)
                return Long.valueOf(value);
            if (objClass == Short.class)
                return Short.valueOf(value);
            if (objClass == Byte.class)
                return Byte.valueOf(value);
            if (objClass == Double.class)
                return Double.valueOf(value);
            if (objClass == Float.class)
                return Float.valueOf(value);
            if (objClass == BigDecimal.class)
                return new BigDecimal(value);
            // Remaining Number classes, including Integer, are parsed as Integer; malformed text
            // throws NumberFormatException.
            return Integer.valueOf(value);
        } else if (DateTime.class.isAssignableFrom(objClass)) {
            return new DateTime(value);
        }
        // Other classes, Boolean and Character wrappers included, receive the string unchanged.
        return value;
    }
}
