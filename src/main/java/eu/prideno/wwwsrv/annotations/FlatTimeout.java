package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A failing call of the method is answered no sooner than this many milliseconds after its start */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FlatTimeout {
    /**
     * Milliseconds from the call's start: with 2000, a failure after 300 ms is answered after
     * about 2000 ms.
     */
    int value();
}
