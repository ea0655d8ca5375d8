/*
 * Static helpers that each build a message by string concatenation and throw; every static method
 * throws. Callers pass a prefix and the values to append, and concatenated null values print as
 * "null". The class also serves as a Flutter view visitor that reports whether a view holds focus.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

import io.flutter.util.ViewUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class ThrowHelper implements ViewUtils.ViewVisitor {

	public static void throwNoSuchElement(String message) {
		throw new NoSuchElementException(message);
	}

	public static void throwFragmentAlreadyAttached(Fragment fragment, String prefix) {
		// The prefix comes before the fragment's toString, so prefix "Fragment " gives "Fragment X
		// is already attached to a FragmentManager."
		throw new IllegalStateException(prefix + fragment.toString() + " is already attached to a FragmentManager.");
	}

	public static void throwRuntime(String message) {
		throw new RuntimeException(message);
	}
	
	public static void throwRuntimeWithCause(Object value, String prefix, Throwable cause) {
		throw new RuntimeException(prefix + value, cause);
	}

	public static void throwIOExceptionUnchecked(int value, String prefix) {
		// Routes a checked IOException through sneakyThrow so it escapes without a throws clause;
		// the message is the prefix followed by the int.
		throw sneakyThrow(new IOException(prefix + value));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	public static void throwFileNotFound(Object value, String prefix) throws FileNotFoundException {
		throw new FileNotFoundException(prefix + value);
	}

	public static void throwIllegalStateWithValue(Object value, String prefix) {
		throw new IllegalStateException(prefix + value);
	}

	public static void throwIllegalState(String message) {
		throw new IllegalStateException(message);
	}

	/**
	 * Start index > end index.
	 */
	public static void throwStartAfterEnd(int start, int end) {
		throw new IllegalArgumentException("Start (" + start + ") is more than end (" + end + ")");
	}

	/**
	 * Start and/or end index are out of bounds.
	 */
	public static void throwRangeOutOfBounds(int start, int end, int length) {
		// For start 5, end 2 and length 4 the message reads "Start (5) and end (2) must be in
		// 0..4".
		throw new IndexOutOfBoundsException("Start (" + start + ") and end (" + end + ") must be in 0.." + length);
	}
	
	public static void throwIllegalStateWithIndex(int index, String prefix) {
		throw new IllegalStateException(prefix + index);
	}

	public static void throwIllegalArgument(Object value) {
		// Calls value.toString() directly, so a null value throws NullPointerException rather than
		// IllegalArgumentException.
		throw new IllegalArgumentException(value.toString());
	}

	public static void throwIllegalArgumentWithValue(Object value, String prefix) {
		throw new IllegalArgumentException(prefix + value);
    }
	
	public static void throwRuntimeWithParts(Object first, Object second) {
		throw new RuntimeException("" + first + second);
    }
	
	public static void throwIllegalStateWithParts(Object first, String prefix, Object second) {
		throw new IllegalStateException(prefix + first + second);
    }
	
	@Override
	public boolean run(View view) {
		// True when the view itself or any descendant has focus, as View.hasFocus reports.
		return view.hasFocus();
	}
	
	public static void throwIllegalArgumentWithParts(Object first, String prefix, Object second) {
		throw new IllegalArgumentException(prefix + first + second);
    }

	public static void throwIllegalArgumentWithPair(Object first, String prefix, Object second) {
		throw new IllegalArgumentException(prefix + first + second);
    }

    public static void throwIllegalStateWithValues(String prefix, Object first, Object second, Object third, Object fourth) {
        throw new IllegalStateException(prefix + first + second + third + fourth);
    }

    public static void throwIllegalArgumentWithValues(String prefix, Object first, Object second, Object third, Object fourth) {
        throw new IllegalArgumentException(prefix + first + second + third + fourth);
    }

    public static void throwRuntimeWithPair(Object first, Object second) {
        throw new RuntimeException("" + first + second);
    }

	public static void throwIllegalStateWithPair(Object first, String prefix, Object second) {
		throw new IllegalStateException(prefix + first + second);
	}
	
	public static void throwIllegalArgumentWithRange(Object value, String prefix, int number) {
        // The number comes before the value: prefix "n=", number 3 and value "x" give "n=3x".
        throw new IllegalArgumentException(prefix + number + value);
    }

    public static void throwIndexOutOfBounds(StringBuilder sb, int value) {
		// Appends to the caller's builder, so that builder is modified even though the method then
		// throws.
		sb.append(value);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    public static void throwIllegalArgumentWithIndices(String prefix, int first, Object middle, int second) {
        throw new IllegalArgumentException(prefix + first + middle + second);
    }

    public static void throwIllegalArgumentWithBounds(String prefix, int first, Object middle, int second) {
        throw new IllegalArgumentException(prefix + first + middle + second);
    }

    public static void throwIndexOutOfBoundsWithIndices(String prefix, int first, Object middle, int second) {
        throw new IndexOutOfBoundsException(prefix + first + middle + second);
    }

    public static void throwIndexOutOfBoundsWithSuffix(String prefix, int first, Object middle, int second, Object suffix) {
        // Five parts are joined with no separators; callers supply any spacing inside prefix,
        // middle and suffix.
        throw new IndexOutOfBoundsException(prefix + first + middle + second + suffix);
    }

    public static void throwIllegalArgumentForKey(Object value, String prefix, Object key) {
        // Wraps the key in double quotes: prefix "Bad value ", value 7 and key "size" give Bad
        // value 7 for key "size".
        throw new IllegalArgumentException(prefix + value + " for key \"" + key + '"');
    }
}
