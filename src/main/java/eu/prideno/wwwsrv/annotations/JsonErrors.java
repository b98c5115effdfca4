/*
 * Runtime-visible annotation for a type or method that names the JsonErrorFormat class to use,
 * which is DefaultJsonErrorFormat when none is given.
 */
package eu.prideno.wwwsrv.annotations;

import eu.prideno.wwwsrv.DefaultJsonErrorFormat;
import eu.prideno.wwwsrv.JsonErrorFormat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface JsonErrors {
    Class<? extends JsonErrorFormat> format() default DefaultJsonErrorFormat.class;
}
