package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation can be added just before an enum field to specify the description */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumDescription {
    /**
     * An empty default means no description was given.
     */
    String value() default "";
}
