package unnamed;

import com.eldelio.client.TunService;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import sun.misc.Unsafe;

public abstract class FlowUtilsKt {
    public static final ConfigProvider closedToken = new ConfigProvider("CLOSED", (byte) 2);
    public static final ConfigProvider conditionFalseToken = new ConfigProvider("CONDITION_FALSE", (byte) 2);

    /**
     * The wrapped context always has an Identity.KEY element. When v has none, a new JobHolder
     * with no parent is added
     */
    public static final JobWrapper wrapWithJob(v3 v) {
        v3 it2;
        if (v.get(Identity.KEY) != null) {
            it2 = v;
        } else {
            it2 = v.plus(new JobHolder(null));
        }
        return new JobWrapper(it2);
    }

    /**
     * A negative fromIndex or a toIndex past size throws IndexOutOfBoundsException. fromIndex >
     * toIndex then fails as an illegal argument. An empty range such as (2, 2, 2) passes
     */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex <= toIndex) {
            return;
        }
        Preconditions.throwIllegalArgumentWithRange("fromIndex: ", fromIndex, " > toIndex: ", toIndex);
    }

    /**
     * Follows next links from startFrom to the first segment that is not removed and has baseSize
     * >= targetId. At the end of the list it appends a node from factory, which receives baseSize
     * + 1 and the current tail. Returns closedToken when it meets a closed link
     */
    public static final Object findSegment(long targetId, Item startFrom) {
        CleanableNode curSegment = startFrom;
        SegmentFactory factory = SegmentFactory.INSTANCE;
        while (true) {
            CleanableNode segment = curSegment;
            while (true) {
                long baseSize = segment.baseSize;
                if (baseSize >= targetId && !segment.isRemoved()) {
                    return segment;
                }
                Object next = UnsafeAccess.UNSAFE.getObjectVolatile(segment, j3.b);
                if (next == closedToken) {
                    return closedToken;
                }
                curSegment = (CleanableNode) next;
                if (curSegment != null) {
                    break;
                }
                CleanableNode newNode = (CleanableNode) factory.invoke(Long.valueOf(baseSize + 1L), segment);
                Unsafe unsafe;
                long offset;
                // Link the new node unless another thread appended one first
                do {
                    unsafe = UnsafeAccess.UNSAFE;
                    offset = j3.b;
                    if (unsafe.compareAndSwapObject(segment, offset, null, newNode)) {
                        // After a successor is linked, a segment already marked removed is asked
                        // to remove itself again
                        if (segment.isRemoved()) {
                            segment.remove();
                        }
                        segment = newNode;
                        break;
                    }
                } while (unsafe.getObjectVolatile(segment, offset) == null);
            }
        }
    }

    /**
     * Counts UTF-8 bytes without encoding the string. A char takes at most 3 bytes, so when
     * maxBytes is 10, any string of up to 3 chars passes without a scan. A valid surrogate pair
     * counts 4 bytes and a lone surrogate counts 3. A negative maxBytes always fails
     */
    public static final boolean fitsUtf8Limit(int maxBytes, String s) {
        if (maxBytes >= 0) {
            if (s.length() <= maxBytes / 3) {
                return true;
            }
            for (int counter = 0; counter < s.length(); counter++) {
                char ch = s.charAt(counter);
                int length;
                if (ch <= '\u007f') {
                    length = 1;
                } else if (ch <= '\u07ff') {
                    length = 2;
                } else if (Character.isHighSurrogate(ch)) {
                    int nextIndex = counter + 1;
                    if (nextIndex < s.length() && Character.isLowSurrogate(s.charAt(nextIndex))) {
                        length = 4;
                        counter = nextIndex;
                    } else {
                        length = 3;
                    }
                } else {
                    length = 3;
                }
                if (maxBytes < length) {
                    return false;
                }
                maxBytes -= length;
            }
            return true;
        }
        return false;
    }

    /**
     * A context that contains a job is rejected. An empty context returns worker itself. Otherwise
     * mask 6 keeps it and uses the defaults -3 and 1
     */
    public static final ResultHandler newCoroutineContext(SuspendWorker worker, HandlerWrapper it) {
        if (it.get(Identity.KEY) != null) {
            throw new IllegalArgumentException(("Flow context cannot contain job in it. Had " + it).toString());
        } else if (it.equals(j5.a)) {
            return worker;
        } else {
            return CoreUtilsKt.buildChannelWithDefaults(worker, it, 0, 0, 6);
        }
    }

    /**
     * closedToken fails through throwIllegalState. Any other value is cast to a segment
     */
    public static final CleanableNode unwrapSegment(Object v) {
        if (v != closedToken) {
            return (CleanableNode) v;
        }
        Preconditions.throwIllegalState("Does not contain segment");
        return null;
    }

    public static final boolean isClosedSegment(Object v) {
        return v == closedToken;
    }

    public static SynchronizedLazy wrapInitializer(Function0 initializer) {
        return new SynchronizedLazy(initializer);
    }

    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * If start-up throws, g2 is resumed with the failure and the throwable is also rethrown
     */
    public static void startCoroutine(Function2 function2, g g1, g g2) {
        try {
            IdentityHelper.resumeWithUnit(yf.a, Closeables.intercept(Closeables.createUnintercepted(g1, g2, function2)));
        } catch (Throwable th) {
            g2.resumeWith(new FailureResult(th));
            throw th;
        }
    }

    /**
     * Reads all three fields under the monitor of TunService.state so they come from one moment.
     * While a restart is requested, the phase is reported as STARTING whatever the stored state
     */
    public static TunServiceStatus currentTunStatus() {
        StateMachine dynamic = TunService.state;
        TunServiceStatus tunServiceStatus;
        synchronized (dynamic) {
            tunServiceStatus = new TunServiceStatus(dynamic.restartRequested ? ConnectionState.STARTING : dynamic.state, dynamic.message, dynamic.errorReason);
        }
        return tunServiceStatus;
    }
}
