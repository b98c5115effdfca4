package eu.prideno.wwwsrv;

/** Route path helpers */
public class RouteUtils {

    /** Joins route parts with "/", dropping empty parts and the slashes around each part */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null parts are skipped like empty ones.
            if (part == null) {
                continue;
            }
            int start = 0, end = part.length();
            while (start < end && part.charAt(start) == '/') {
                start++;
            }
            while (end > start && part.charAt(end - 1) == '/') {
                end--;
            }
            if (start == end) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part, start, end);
        }
        // Never starts or ends with '/': join("/api/", "", "//x") gives "api/x".
        return sb.toString();
    }
}
