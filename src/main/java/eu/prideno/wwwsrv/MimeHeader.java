package eu.prideno.wwwsrv;

/** A header value like {@code multipart/form-data; boundary="x"}: the value and its properties */
public class MimeHeader {

    private final String header;

    public MimeHeader(String header) {
        this.header = header;
    }

    /** The part before the first ';', trimmed; null when there is no header */
    public String getValue() {
        if (header == null) {
            return null;
        }
        int semicolon = header.indexOf(';');
        return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
    }

    public boolean hasValue() {
        // Also false for a blank header or one that starts with ';'.
        return header != null && !getValue().isEmpty();
    }

    /** The named property (name compared ignoring case), without quotes; null if absent */
    public String getProperty(String name) {
        if (header == null) {
            return null;
        }
        // Part 0 is the value, so properties start at index 1.
        String[] parts = header.split(";");
        for (int i = 1; i < parts.length; i++) {
            // Only the first '=' separates name from value, so "a=b=c" gives "b=c".
            String[] keyValue = parts[i].split("=", 2);
            if (keyValue.length == 2 && keyValue[0].trim().equalsIgnoreCase(name)) {
                String value = keyValue[1].trim();
                // Only a pair of surrounding quotes is removed; a lone quote stays.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
