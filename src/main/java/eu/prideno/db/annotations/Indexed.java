package eu.prideno.db.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation marks class that must have comb-index (aka concatenated
 * index) for given field names
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexed {

    /**
     * Get names of the fields for index.
     *
     * @return array of field names
     */
    String[] fields();

}
