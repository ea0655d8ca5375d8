/*
 * Static helpers that share no state: string building by concatenation or StringBuilder appends,
 * argument null checks done with getClass(), small callback and map helpers, and one routine that
 * closes or releases a media retriever. Methods that take a StringBuilder append into the caller's
 * builder, so its earlier contents stay at the front of the returned string.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CommonUtils {
    public static void noOp() {
    }

    public static int decrementNonZero(int number) {
        if (number != 0) {
            return number - 1;
        }
        // Zero has no result here, because throwing null raises a NullPointerException, so callers
        // must pass a nonzero value; for example 5 gives 4.
        throw null;
    }

    public static String concatIntString(int i, String str) {
        return i + str;
    }

    /**
     * Appends the event's screen X as a float, then str; with sb holding "x=" and a raw X of 12.5,
     * the result is "x=12.5" followed by str.
     */
    public static String appendRawX(MotionEvent motionEvent, StringBuilder sb, String str) {
        sb.append(motionEvent.getRawX());
        sb.append(str);
        return sb.toString();
    }

    public static String concatStringInt(String str, int i) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        return sb.toString();
    }

    public static String concatStrings(String str, String str2) {
        return str + str2;
    }

    public static String concatThreeStrings(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    public static String appendFloatAndString(StringBuilder sb, float f, String str) {
        sb.append(f);
        sb.append(str);
        return sb.toString();
    }

    public static String appendIntAndChar(StringBuilder sb, int number, char c) {
        sb.append(number);
        sb.append(c);
        return sb.toString();
    }

    public static String appendCurrentTime(StringBuilder sb, String str) {
        // Milliseconds since the epoch, so the text differs from call to call.
        sb.append(System.currentTimeMillis());
        sb.append(str);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static StringBuilder newBuilderWithTail(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4, CharSequence charSequence5) {
        // Calling getClass() on each argument throws NullPointerException if it is null; the first
        // four are only checked, and only the fifth reaches the builder.
        charSequence.getClass();
        charSequence2.getClass();
        charSequence3.getClass();
        charSequence4.getClass();
        return new StringBuilder().append(charSequence5);
    }

    public static StringBuilder newBuilderWithFunction(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4, Function2 function2) {
        charSequence.getClass();
        charSequence2.getClass();
        charSequence3.getClass();
        charSequence4.getClass();
        // The function is only null-checked and never invoked; the returned builder is empty.
        function2.getClass();
        return new StringBuilder();
    }

    public static StringBuilder newBuilderWithTailAfterFunction(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, Function2 function2, CharSequence charSequence4) {
        charSequence.getClass();
        charSequence2.getClass();
        charSequence3.getClass();
        // As above, the first three sequences and the function are only checked; the builder
        // starts with charSequence4.
        function2.getClass();
        return new StringBuilder().append(charSequence4);
    }

    public static StringBuilder newBuilderFrom(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderWithIntAndTail(String str, int number, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(number);
        sb.append(str2);
        return sb;
    }

    public static StringBuilder newBuilderFromThree(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return sb;
    }

    public static void doNothing() {
    }

    public static void invokeWithSum(int i, int i2, Function1 function1) {
        // The sum uses int arithmetic, so it wraps on overflow before boxing; 2 and 3 pass 5.
        function1.invoke(Integer.valueOf(i + i2));
    }

    public static void putIntsIntoMap(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey) {
        // Keys are put in order, so if both keys are equal the second value replaces the first.
        map.put(firstKey, Integer.valueOf(firstValue));
        map.put(secondKey, Integer.valueOf(secondValue));
    }

    /**
     * AutoCloseable values are closed directly. An ExecutorService is shut down and awaited. A
     * retriever that is neither is released instead.
     */
    public static void closeRetriever(MediaMetadataRetriever retriever) throws IOException {
        // This branch is checked first, so a retriever that is AutoCloseable is closed and never
        // released.
        if (retriever instanceof AutoCloseable) {
            retriever.close();
            return;
        }
        if (retriever instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) retriever;
            // The shared common pool is left running.
            if (executorService == ForkJoinPool.commonPool()) {
                return;
            }
            if (executorService.isTerminated()) {
                return;
            }
            executorService.shutdown();
            int i = 0;
            while (true) {
                try {
                    // Waits in one-day steps until termination; a false result just loops again.
                    if (executorService.awaitTermination(1L, TimeUnit.DAYS)) {
                        break;
                    }
                } catch (InterruptedException unused) {
                    // The first interrupt escalates to shutdownNow, and i records that an
                    // interrupt happened; later interrupts keep waiting.
                    if (i == 0) {
                        executorService.shutdownNow();
                        i = 1;
                    }
                }
            }
            if (i != 0) {
                // Restores the interrupt status swallowed by the catch above so callers can still
                // see it.
                Thread.currentThread().interrupt();
                return;
            }
            return;
        }
        // release() is the fallback when neither interface applies.
        retriever.release();
    }

    public static void requireNonNullArgs(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3) {
        charSequence.getClass();
        charSequence2.getClass();
        charSequence3.getClass();
    }

    public static String buildConcat(String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        return sb.toString();
    }
}
