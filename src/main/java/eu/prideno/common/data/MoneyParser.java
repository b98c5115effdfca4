/*
 * Turns a free-form amount string into Money by collecting digits before and after a decimal mark,
 * accepting either '.' or ',' as that mark and returning ZERO for null.
 */
package eu.prideno.common.data;

class MoneyParser {

    static Money parse(String string) {
        if (string == null) {
            return Money.ZERO;
        }

        final StringBuilder intPart = new StringBuilder();
        final StringBuilder decPart = new StringBuilder();

        char ignore = '\0';
        if (string.contains(".") && string.contains(",")) {
            // When both marks appear, the first is treated as a thousands separator and skipped:
            // "1,234.56" ignores ',' and "1.234,56" ignores '.'.
            if (string.indexOf(',') < string.indexOf('.')) {
                ignore = ',';
            } else {
                ignore = '.';
            }
        }

        boolean dec = false;
        boolean negative = false;
        for (int i = 0; i < string.length(); i++) {
            final char c = string.charAt(i);

            // Other characters such as spaces are dropped, and a '-' anywhere makes the amount
            // negative.
            if (c != ignore && (c == '.' || c == ',')) {
                dec = true;
            } else if (c == '-') {
                negative = true;
            } else if (Character.isDigit(c)) {
                final int digit = Character.digit(c, 10);
                if (dec) {
                    decPart.append(digit);
                } else {
                    intPart.append(digit);
                }
            }
        }

        String intPartString = intPart.toString();
        String decPartString = decPart.toString();
        if (intPartString.isEmpty()) {
            intPartString = "0";
        }
        // "5" gives 500 at scale 2 and "1.5" gives 150; since the scale equals the fraction
        // length, three fraction digits are rejected by the constructor.
        while (decPartString.length() < 2) {
            decPartString = decPartString + "0";
        }

        long value = Long.parseLong(intPartString + decPartString);
        if (negative) {
            value = -value;
        }
        int scale = decPartString.length();

        return new Money(value, scale);
    }
}
