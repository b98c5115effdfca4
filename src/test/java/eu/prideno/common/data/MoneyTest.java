/*
 * Tests Money parsing in both decimal conventions, arithmetic and comparison across scales 2 and
 * 4, and conversion to cents and BigDecimal. It also tests the exceptions raised on overflow, an
 * unsupported scale, lost precision and too many decimals.
 */
package eu.prideno.common.data;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MoneyTest {

    @Test
    void arithmeticAndParsing() {
        // The comma acts as a thousands separator here, while in the next line the dot does and
        // the comma marks the decimals.
        assertEquals("1234.56", Money.parse("1,234.56").toString());
        assertEquals("1234.56", Money.parse("1.234,56").toString());
        assertEquals("-0.05", Money.parse("-0,05").toString());
        assertEquals("5.00", Money.parse("5").toString());

        Money sum = new Money(150).add(new Money(2500, 4)); // 1.50 + 0.2500
        assertEquals("1.75", sum.toString());
        // The sum 1.75 equals the scale-4 value 17500, so equality compares amounts and not
        // scales.
        assertEquals(new Money(17500, 4), sum);
        // The hash set lookup succeeds, so hashCode agrees with that equality across scales.
        assertTrue(new HashSet<>(List.of(sum)).contains(new Money(17500, 4)));
        assertEquals(175, sum.toInt2());
        assertEquals(sum, sum.max(new Money(100)));
        assertEquals(new Money(100), sum.min(new Money(100)));
        assertEquals(new BigDecimal("1.2345"), Money.of(new BigDecimal("1.2345")).toBigDecimal());
        assertEquals("7.10", Money.of(new BigDecimal("7.1")).toString());
    }

    @Test
    void overflowAndPrecisionErrors() {
        Money max = new Money(MoneyConstraints.MAX_SAFE_VALUE);
        assertThrows(InvalidMoneyOperationException.class, () -> max.add(new Money(1)));
        assertThrows(InvalidMoneyOperationException.class, () -> new Money(Long.MAX_VALUE));
        // Only scales 2 and 4 appear valid here, and scale 3 is expected to throw.
        assertThrows(InvalidMoneyOperationException.class, () -> new Money(1, 3));
        // Unlike 0.2500, the value 1.2345 has digits beyond the second decimal, and the test
        // expects adding it to a scale-2 amount to throw.
        assertThrows(InvalidMoneyOperationException.class, () -> new Money(150).add(new Money(12345, 4)));
        assertThrows(InvalidMoneyOperationException.class, () -> new Money(12345, 4).toInt2());
        assertThrows(InvalidMoneyOperationException.class, () -> new Money(Integer.MAX_VALUE + 1L).toInt2());
        // Converting to scale 4 multiplies by 100, so a tenth of MAX_SAFE_VALUE at scale 2 ends up
        // above the limit.
        assertThrows(InvalidMoneyOperationException.class, () -> new Money(MoneyConstraints.MAX_SAFE_VALUE / 10, 2).toLong(4));
        assertThrows(InvalidMoneyOperationException.class, () -> Money.parse("1.234"));
        // Twenty digits fail with NumberFormatException and not with the money exception.
        assertThrows(NumberFormatException.class, () -> Money.parse("99999999999999999999"));
    }
}
