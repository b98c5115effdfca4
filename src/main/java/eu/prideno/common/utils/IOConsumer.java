/*
 * A Consumer whose accept may throw IOException, for I/O lambdas.
 */
package eu.prideno.common.utils;

import java.io.IOException;

@FunctionalInterface
public interface IOConsumer<T> {
    void accept(T t) throws IOException;
}
