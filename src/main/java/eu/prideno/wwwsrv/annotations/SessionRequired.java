package eu.prideno.wwwsrv.annotations;

import eu.prideno.wwwsrv.sessions.BaseSession;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Checked at runtime and placed on types only. value names the BaseSession subclass the route
 * requires.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
/** Specifies that the route on which this annotation has been applied requires a session of the given type */
public @interface SessionRequired {
    Class<? extends BaseSession> value();
}
