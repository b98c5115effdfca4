/*
 * Holds the static checks Money uses for scale and range; each throws
 * InvalidMoneyOperationException on failure and returns nothing otherwise.
 */
package eu.prideno.common.data;

class MoneyConstraints {
    // Constants
    static final long MAX_SAFE_VALUE = Long.MAX_VALUE / 10;
    /**
     * The safe range is one tenth of long's range on each side, so multiplying a safe value by
     * ten, or adding two safe values, cannot overflow long.
     */
    static final long MIN_SAFE_VALUE = Long.MIN_VALUE / 10;
    static final long MAX_INT32_VALUE = Integer.MAX_VALUE;
    static final long MIN_INT32_VALUE = Integer.MIN_VALUE;

    // For general input values
    static void checkIfScaleIsValid(int scaleToCheck) throws InvalidMoneyOperationException {
        // Any non-negative scale passes; only construction narrows scales to 2 or 4.
        if (scaleToCheck < 0) {
            throw new InvalidMoneyOperationException("Negative money scale number");
        }
    }

    // For construction
    static void checkIfScaleIsAllowed(int scaleToCheck) {
        if (scaleToCheck != 2 && scaleToCheck != 4) {
            throw new InvalidMoneyOperationException("Unsupported money scale number");
        }
    }

    static void checkIfValueIsInSafeRange(long valueToCheck) {
        if (valueToCheck < MoneyConstraints.MIN_SAFE_VALUE) {
            throw new InvalidMoneyOperationException("Money value too low and would overflow");
        } else if (valueToCheck > MoneyConstraints.MAX_SAFE_VALUE) {
            throw new InvalidMoneyOperationException("Money value too high and would overflow");
        }
    }

    static void checkIfValueIsOverscaled(long valueToCheck) {
        // A nonzero last digit would be dropped by dividing by ten; negative values give a
        // negative remainder, such as -15 % 10 == -5, which also fails.
        if (valueToCheck % 10 != 0) {
            throw new InvalidMoneyOperationException("Money value would be truncated");
        }
    }

    static void checkIfValueFitsInt32(long valueToCheck) {
        // Applied to the scale-2 value, so 21474836.47 is the largest amount that passes.
        if (valueToCheck < MoneyConstraints.MIN_INT32_VALUE) {
            throw new InvalidMoneyOperationException("Money value too low for 32-bit integer");
        } else if (valueToCheck > MoneyConstraints.MAX_INT32_VALUE) {
            throw new InvalidMoneyOperationException("Money value too high for 32-bit integer");
        }
    }
}
