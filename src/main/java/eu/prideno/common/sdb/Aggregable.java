package eu.prideno.common.sdb;

/**
 * A value that can be summed and compared in column aggregations.
 */
public interface Aggregable<T> {
    /**
     * Each method combines this value with x and returns the result.
     */
    T add(T x);

    T min(T x);

    T max(T x);
}
