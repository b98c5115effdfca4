/*
 * Scans every row of one column by index, ignoring the cursor, and parses each non-empty cell as
 * Money. It keeps a running sum, minimum and maximum and returns as text the one the type asks
 * for.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Aggregates the amounts of one recordset column; empty cells are skipped, no value gives "".
 */
public class RecordsetAggregation {

    public static String get(RecordsetAggregationType type, Recordset rs, int fieldIndex) {
        Money sum = null, min = null, max = null;
        int count = 0;
        for (int row = 0; row < rs.getRowCount(); row++) {
            String value = rs.getValue(fieldIndex, row);
            if (RecordValueConverter.isNullOrEmpty(value))
                continue;
            Money m = Money.parse(value);
            sum = sum == null ? m : sum.add(m);
            min = min == null ? m : min.min(m);
            max = max == null ? m : max.max(m);
            count++;
        }
        if (count == 0)
            return "";
        switch (type) {
            case Average:
                // The mean is rounded half-up to two decimals: cells 1, 2 and 2 sum to 5, and 5 /
                // 3 gives 1.67.
                return Money.of(sum.toBigDecimal().divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP)).toString();
            case Maximum:
                return max.toString();
            case Minimum:
                return min.toString();
            // Sum, and any other value of the type, returns the total.
            default:
                return sum.toString();
        }
    }
}
