package eu.prideno.wwwsrv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Location a request without a session is redirected to ("~/" stands for the address base) */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RedirectWhenNoSession {
    /**
     * Applies to a whole handler class, not to single methods.
     */
    String value();
}
