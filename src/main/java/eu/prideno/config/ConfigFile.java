package eu.prideno.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON file (config/&lt;value&gt;.json) that JsonConfigRepository loads a config class from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigFile {
    /**
     * File name without folder or extension: "metrics" means config/metrics.json.
     */
    String value();
}
