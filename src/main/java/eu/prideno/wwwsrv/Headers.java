package eu.prideno.wwwsrv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/** HTTP headers; names compare ignoring case, a name may carry several values */
public class Headers {

    /**
     * Case-insensitive keys make "cookie" and "Cookie" one header; the stored name keeps the
     * spelling first used.
     */
    private final TreeMap<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Replaces all values of the header */
    public void put(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        map.put(name, values);
    }

    /** Appends a value to the header */
    public void add(String name, String value) {
        map.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    /** The first value of the header, or null */
    public String get(String name) {
        List<String> values = map.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public MimeHeader getMimeHeader(String name) {
        return new MimeHeader(get(name));
    }

    /** The request cookies as sent ("a=1; b=2"), or null */
    public String getCookie() {
        List<String> values = map.get("Cookie");
        // Several Cookie headers are joined with "; " so they parse like a single one.
        return values == null ? null : String.join("; ", values);
    }

    /**
     * Calls action once per value in name order, so a name with three values is passed three
     * times.
     */
    void forEach(BiConsumer<String, String> action) {
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            for (String value : e.getValue()) {
                action.accept(e.getKey(), value);
            }
        }
    }
}
