/*
 * Represents a money amount as a long count of units at a decimal scale of 2 or 4 places, with
 * addition, comparison and conversions that throw InvalidMoneyOperationException instead of
 * overflowing or silently dropping digits. The constructors, add and toLong run MoneyConstraints
 * checks, and parsing is handed to MoneyParser. Amounts of different scales are compared by
 * rescaling both to the larger scale, so compareTo, equals and hashCode agree across scales.
 */
package eu.prideno.common.data;

import eu.prideno.common.sdb.Aggregable;

import java.io.Serializable;
import java.math.BigDecimal;

public final class Money implements Comparable<Money>, Serializable, Aggregable<Money> {
    /**
     * Has scale 2, and stands in for null arguments in compareTo, min and max.
     */
    public static final Money ZERO = new Money(0L);

    /**
     * The unscaled amount: 1.50 is 150 at scale 2, and the same amount is 15000 at scale 4.
     */
    final long value;
    final int scale;

    // Ad-hoc creation
    public Money(long value, int scale) {
        MoneyConstraints.checkIfScaleIsAllowed(scale);
        MoneyConstraints.checkIfValueIsInSafeRange(value);

        this.value = value;
        this.scale = scale;
    }

    // Int2 creation
    public Money(long value) {
        MoneyConstraints.checkIfValueIsInSafeRange(value);

        this.value = value;
        this.scale = 2;
    }

    // Parsing
    public static Money parse(String value) {
        return MoneyParser.parse(value);
    }

    // Conversion
    public static Money of(BigDecimal value) {
        // Any other scale is forced to 2. setScale without a rounding mode throws
        // ArithmeticException if nonzero digits would be lost, so 1.5 becomes 1.50 but 1.234
        // fails. longValueExact also throws when the unscaled value exceeds long.
        if (value.scale() != 2 && value.scale() != 4) {
            value = value.setScale(2);
        }
        return new Money(value.unscaledValue().longValueExact(), value.scale());
    }

    // Comparisons
    @Override
    public int compareTo(Money o) {
        // A null argument compares as zero, so any negative amount is less than null.
        if (o == null)
            o = ZERO;

        if (o == this)
            return 0;

        // For 1.50 (150, scale 2) against 1.5000 (15000, scale 4), 150 is raised to 15000 and the
        // two compare equal; upscaling throws if it leaves the safe range.
        int maxScale = Math.max(this.scale, o.scale);
        long valueA = this.toLong(maxScale);
        long valueB = o.toLong(maxScale);
        return Long.compare(valueA, valueB);
    }

    // Sum
    @Override
    public Money add(Money x) {
        if (x == null)
            return this;

        // The sum keeps this amount's scale, so a scale-4 addend with digits below the cent
        // throws: 0.0100 becomes 1, but 0.0150 fails.
        long toAddScaled = x.toLong(scale);
        long result = this.value + toAddScaled;
        // Both operands lie within a tenth of the long range, so their sum cannot wrap before this
        // check.
        MoneyConstraints.checkIfValueIsInSafeRange(result);

        return new Money(result, this.scale);
    }
    // ..end of sum

    // min max
    @Override
    public Money min(Money x) {
        if (x == null)
            x = ZERO;

        // On a tie this receiver is returned, so 1.50.min(1.5000) keeps scale 2.
        if (this.compareTo(x) > 0)
            return x;

        return this;
    }

    @Override
    public Money max(Money x) {
        if (x == null)
            x = ZERO;

        if (this.compareTo(x) < 0)
            return x;

        return this;
    }
    // ..end of min max

    // Conversions
    public long toLong(int scaleTo) {
        // Only negative target scales are rejected; scale 0 or 3 is fine here even though the
        // constructors refuse them.
        MoneyConstraints.checkIfScaleIsValid(scaleTo);

        if (scaleTo == this.scale) {
            return this.value;
        } else {
            long result = this.value;
            while (scaleTo > this.scale) {
                scaleTo--;
                result *= 10;
                MoneyConstraints.checkIfValueIsInSafeRange(result);
            }

            // Each step checks the last digit before dividing, so 12345 at scale 4 throws when
            // taken to scale 2, while 12300 gives 123.
            while (scaleTo < this.scale) {
                MoneyConstraints.checkIfValueIsOverscaled(result);
                scaleTo++;
                result /= 10;
            }

            return result;
        }
    }

    public long toLong2() {
        return toLong(2);
    }

    public int toInt2() {
        long result = this.toLong2();
        MoneyConstraints.checkIfValueFitsInt32(result);
        return (int) result;
    }

    public BigDecimal toBigDecimal() {
        return BigDecimal.valueOf(this.value, this.scale);
    }
    // ..end of conversions
    // ..end of comparisons

    // Packaging
    long getValue() {
        return this.value;
    }

    int getScale() {
        return this.scale;
    }
    // ..end of packaging

    // Printing
    @Override
    public String toString() {
        // For value -5 at scale 2 the digits "5" are padded to "005" until longer than the scale,
        // then split into "0" and "05", printing "-0.05".
        final boolean negative = this.value < 0;
        String valueString = Long.toString(negative ? -this.value : this.value);
        while (valueString.length() <= this.scale) {
            valueString = "0" + valueString;
        }

        String fractionPart = valueString.substring(valueString.length() - this.scale);
        String integralPart = valueString.substring(0, valueString.length() - this.scale);
        return (negative ? "-" : "") + integralPart + "." + fractionPart;
    }
    // ..end of printing

    // Java
    @Override
    public boolean equals(Object obj) {
        // Equality goes through compareTo, so scale is ignored: 1.50 equals 1.5000.
        if (obj == null || !(obj instanceof Money)) {
            return false;
        }

        return this.compareTo((Money) obj) == 0;
    }

    /**
     * The hash is taken from the amount without trailing zeros, so amounts that equals() finds
     * equal, such as 1.50 and 1.5000, hash alike.
     */
    @Override
    public int hashCode() {
        return this.toBigDecimal().stripTrailingZeros().hashCode();
    }
    // ..end of Java

    // Others
    public boolean isPositive() {
        // Zero also counts as positive here.
        return this.value >= 0;
    }
    // ..end of others
}
