package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a public handler method; the value is its path below the class route ("" = the method name) */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Data {
    /**
     * Runtime retention keeps the annotation visible to reflection.
     */
    String value() default "";
}
