package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation can be added just before an enum field to specify its display name (serialized) */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumDisplay {
    /**
     * Empty default; the serializer decides the fallback display name.
     */
    String value() default "";
}
