package unnamed;

import java.util.NoSuchElementException;

/**
 * Iterates ints from first to last in fixed steps, ending after it returns last. With first 1,
 * last 5 and step 2 it yields 1, 3, 5.
 */
public final class IntProgressionIterator extends IntIteratorBase {
    public final int step;
    public final int last;
    public boolean hasNextFlag;
    public int next;

    public IntProgressionIterator(final int first, final int last, final int step) {
        this.step = step;
        this.last = last;
        boolean hasElements = true;
        // A positive step needs first <= last and a non-positive one needs first >= last. For
        // example, first 5, last 1, step 1 gives no elements.
        if (step <= 0 ? first < last : first > last) {
            hasElements = false;
        }

        this.hasNextFlag = hasElements;
        this.next = !hasElements ? last : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextFlag;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching last clears the flag so that value is returned once; a further call throws.
        if (value == this.last) {
            if (this.hasNextFlag) {
                this.hasNextFlag = false;
                return value;
            }

            throw new NoSuchElementException();
        } else {
            this.next = this.step + value;
            return value;
        }
    }
}
