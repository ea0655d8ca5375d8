/*
 * Walks a value tree, charging one item for every node and a byte cost that depends on its type.
 * It returns false as soon as either budget goes negative or an unsupported type appears.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Estimates the encoded size of an IPC value against a byte budget and an item budget, spending
 * both as it walks the value.
 */
public final class SizeEstimator {
    /**
     * The caller sets both budgets before fits runs. With the default 0, the first node already
     * fails on the item check.
     */
    public int byteBudget;
    public int itemBudget;

    public final boolean fits(int depth, Object value) {
        // Every node, including each map key and value, costs one item before its type is checked.
        if (--itemBudget < 0) {
            return false;
        }
        if (value == null || value instanceof Boolean) {
            // Costs are 1 byte for null or Boolean, 9 for any Number, and 5 plus the byte length
            // for String (as UTF-8) and byte[].
            return spend(1);
        }
        if (value instanceof Number) {
            return spend(9);
        }
        if (value instanceof String) {
            return spend(5 + ((String) value).getBytes(StandardCharsets.UTF_8).length);
        }
        if (value instanceof byte[]) {
            return spend(5 + ((byte[]) value).length);
        }
        // Example: a map of "a" to true spends 5 + (5 + 1) + 1 = 12 bytes and 3 items.
        if (value instanceof Map) {
            if (!spend(5)) {
                return false;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!fits(depth + 1, entry.getKey()) || !fits(depth + 1, entry.getValue())) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Collection) {
            if (!spend(5)) {
                return false;
            }
            for (Object item : (Collection<?>) value) {
                if (!fits(depth + 1, item)) {
                    return false;
                }
            }
            return true;
        }
        // Any other type, such as an arbitrary object, fails outright.
        return false;
    }

    private boolean spend(int bytes) {
        byteBudget -= bytes;
        // Budgets stay reduced after any call, so one estimator covers a single value walk.
        return byteBudget >= 0;
    }
}
