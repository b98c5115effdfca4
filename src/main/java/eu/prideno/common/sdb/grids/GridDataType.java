package eu.prideno.common.sdb.grids;

/**
 * Data type of a grid column: indexable types sort by a number computed from the text.
 */
public enum GridDataType {
    Text(false),
    Money(true),
    /**
     * Row number column; left out of the text filter.
     */
    AutoLP(true);

    private final boolean indexable;

    GridDataType(boolean indexable) {
        this.indexable = indexable;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public double getIndex(String value) {
        // Null or empty text gives 0. Any other text goes through Money.parse for every constant,
        // Text included, and the amount becomes a double.
        return value == null || value.isEmpty() ? 0 : eu.prideno.common.data.Money.parse(value).toBigDecimal().doubleValue();
    }

    /**
     * Text whose "/"-separated parts sort as numbers.
     */
    public boolean isDivText() {
        // False for every constant.
        return false;
    }
}
