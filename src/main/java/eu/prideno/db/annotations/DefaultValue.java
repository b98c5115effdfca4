package eu.prideno.db.annotations;

import eu.prideno.common.sdb.RecordsetDefaultValue;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks field that has default value type used for DB table
 * creating and serialization
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultValue {

    /**
     * Get default value
     *
     * @return default value enum
     */
    RecordsetDefaultValue value();

}
