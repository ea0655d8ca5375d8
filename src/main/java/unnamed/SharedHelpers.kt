package unnamed

import com.qksyih.fuo.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sun.misc.Unsafe
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.functions.Function5
import kotlin.jvm.functions.Function6
import kotlin.jvm.functions.Function7
import kotlin.jvm.functions.Function8
import kotlin.jvm.functions.Function9
import kotlin.jvm.functions.Function10
import kotlin.jvm.functions.Function11
import kotlin.jvm.functions.Function12
import kotlin.jvm.functions.Function13
import kotlin.jvm.functions.Function14
import kotlin.jvm.functions.Function15
import kotlin.jvm.functions.Function16
import kotlin.jvm.functions.Function17
import kotlin.jvm.functions.Function18
import kotlin.jvm.functions.Function19
import kotlin.jvm.functions.Function20
import kotlin.jvm.functions.Function21
import kotlin.jvm.functions.Function22

fun runInContext(
    context: ExecutionContext,
    block: Function2<Any?, Any?, Any?>,
    continuation: ContinuationHandle
): Any? {
    val oldContext = continuation.context
    // Contexts with copyable elements are merged, otherwise the requested context is simply added
    val newContext = if (!(context.fold(false, ContextFolds.HAS_COPYABLE) as Boolean)) {
        oldContext.plus(context)
    } else {
        ContextMerging.foldCopies(oldContext, context, false)
    }
    // A cancelled job fails fast, before the block is started in any form.
    val job = newContext.get(ContextKey.JOB) as JobHandle?
    if (job != null && !job.isActive()) {
        throw (job as JobState).cancellationException()
    }

    if (newContext === oldContext) {
        // fast path -- the context is unchanged
        val coroutine = ScopeCoroutine(continuation, newContext)
        return RuntimeSupport.startUndispatchedOrReturn(coroutine, coroutine, block)
    }

    if (newContext.get(ContextKey.INTERCEPTOR) == oldContext.get(ContextKey.INTERCEPTOR)) {
        // same dispatcher -- run undispatched with the new thread context installed
        val coroutine = UndispatchedCoroutine(continuation, newContext)
        val threadContext = coroutine.threadContext
        // The thread context is swapped in before the block runs and restored in finally, so it is
        // put back even when the block throws.
        val savedState = RuntimeSupport.updateThreadContext(threadContext, null)
        try {
            return RuntimeSupport.startUndispatchedOrReturn(coroutine, coroutine, block)
        } finally {
            RuntimeSupport.restoreThreadContext(threadContext, savedState)
        }
    }

    // slow path -- dispatch the block and suspend unless it has already completed
    val coroutine = DispatchedCoroutine(continuation, newContext)
    CoreSupport.startCoroutineCancellable(block, coroutine, coroutine)
    // The decision field arbitrates between this caller and the completing block: 0 is undecided,
    // and winning the swap to 1 means the block's completion will resume the continuation later. 2
    // means the block already finished, so its result is returned directly. Any other value is
    // treated as an illegal second suspension.
    while (true) {
        val unsafe: Unsafe = UnsafeAccess.UNSAFE
        val offset = DispatchedCoroutine.DECISION_OFFSET
        when (unsafe.getIntVolatile(coroutine, offset)) {
            0 -> if (unsafe.compareAndSwapInt(coroutine, offset, 0, 1)) {
                return SuspendMarker.COROUTINE_SUSPENDED
            }
            2 -> {
                var state = coroutine.currentState()
                // A boxed incomplete state is unwrapped so the caller gets the inner value rather
                // than the box.
                val box = state as? IncompleteStateBox
                if (box != null) {
                    state = box.state
                }
                // A failed completion is rethrown here instead of being returned as a value.
                if (state is FailedState) {
                    throw state.cause
                }
                return state
            }
            else -> {
                Checks.failState("Already suspended")
                return null
            }
        }
    }
}

@JvmField
val noopLock: NoopLock = NoopLock()
@JvmField
val removedTaskToken = SymbolToken("REMOVED_TASK", 1.toByte())
@JvmField
val closedEmptyToken = SymbolToken("CLOSED_EMPTY", 1.toByte())
@JvmField
val emptyState: StateRecord = StateRecord(null, null, null)
@JvmField
var sharedState: StateRecord? = null
@JvmField
var isReady = false

@Suppress("UNCHECKED_CAST")
suspend fun <T> collectChannel(collector: ValueCollector<T>, source: ProducerChannel<T>, consume: Boolean) {
    try {
        val iterator = ChannelIteratorImpl(source.channel)
        while (iterator.hasNext()) {
            val element = iterator.receiveResult
            // Each hasNext() result may be read once; resetting it afterwards makes a read without
            // a fresh hasNext() fail.
            if (element === ChannelSymbols.NO_RECEIVE_RESULT) {
                throw IllegalStateException("`hasNext()` has not been invoked")
            }
            iterator.receiveResult = ChannelSymbols.NO_RECEIVE_RESULT
            if (element === ChannelSymbols.CHANNEL_CLOSED) {
                throw iterator.channel.closeCause() ?: ChannelClosedException("Channel was closed")
            }
            collector.emit(element as T)
        }
    } catch (e: Throwable) {
        // When consuming, the source is cancelled on any failure. A non-cancellation error is
        // wrapped with the original as its cause, and the original exception is still the one
        // rethrown.
        if (consume) {
            val cause = e as? CancellationException
                ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(e) }
            source.cancel(cause)
        }
        throw e
    }
    // Normal completion also cancels a consumed source, with no cause.
    if (consume) {
        source.cancel(null)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> appendToList(holder: Any?, element: T): Any? {
    // Holds zero, one or many elements without allocating for the first one. For example, null+a
    // gives a, a+b gives [a, b], and [a, b]+c adds to that same list.
    if (holder == null) return element
    if (holder is ArrayList<*>) {
        (holder as ArrayList<T>).add(element)
        return holder
    }
    // A single element becomes a list holding both values
    val list = ArrayList<T>(4)
    list.add(holder as T)
    list.add(element)
    return list
}

fun wrapFailure(state: Any?): Any? = when (state) {
    is FailedState -> FailureResult(state.cause)
    else -> state
}

fun createScope(context: ExecutionContext): ContextBoundScope =
    ContextBoundScope(if (context.get(ContextKey.JOB) == null) context.plus(RootJob(null)) else context)

fun parsePerAppSettings(json: JSONObject, ownPackage: String?): PerAppSettings? {
    // A missing mode key means global; an unrecognised value fails validation and yields null.
    val modeValue = json.optString("android_per_app_mode", "global")
    val mode = when (modeValue) {
        "global" -> PerAppMode.GLOBAL
        "whitelist" -> PerAppMode.WHITELIST
        "blacklist" -> PerAppMode.BLACKLIST
        else -> {
            Validation.fail("\u65e0\u6548\u7684 Android \u5206\u5e94\u7528\u6a21\u5f0f")
            return null
        }
    }
    if (mode == PerAppMode.GLOBAL) {
        return PerAppSettings(mode, EmptyListHolder.INSTANCE)
    }
    val key = when (mode.ordinal) {
        0 -> {
            Checks.failState("global mode has no package list")
            return null
        }
        1 -> "android_allowed_packages"
        2 -> "android_disallowed_packages"
        else -> throw MissingBranchException()
    }
    // A missing package array is treated as empty.
    val array = json.optJSONArray(key) ?: JSONArray()
    // The set drops duplicates, and sorting makes the order stable. For example, ["b", "a", "b",
    // own package] becomes [a, b].
    val packages = LinkedHashSet<String>(array.length())
    val length = array.length()
    for (i in 0 until length) {
        val entry = array.optString(i)
        // Blank entries and the app's own package are skipped
        if (!StringChecks.isBlank(entry) && entry != ownPackage) {
            packages.add(entry)
        }
    }
    val list: List<String>
    if (packages.size <= 1) {
        list = packages.toList()
    } else {
        val sortedPackages = packages.toTypedArray()
        if (sortedPackages.size > 1) {
            Arrays.sort(sortedPackages)
        }
        list = sortedPackages.asList()
    }
    // An allow-list left empty after filtering is rejected; a deny-list may be empty.
    if (mode == PerAppMode.WHITELIST && list.isEmpty()) {
        Validation.fail("\u767d\u540d\u5355\u6a21\u5f0f\u81f3\u5c11\u9700\u8981\u4e00\u4e2a\u5e94\u7528")
        return null
    }
    return PerAppSettings(mode, list)
}

fun checkFunctionArity(arity: Int, obj: Any?) {
    // Null always passes this check.
    if (obj != null && !isFunctionOfArity(arity, obj)) {
        throwClassCast(obj, "kotlin.jvm.functions.Function$arity")
    }
}

fun checkParallelism(parallelism: Int) {
    if (parallelism >= 1) {
        return
    }
    Checks.failArgument("Expected positive parallelism level, but got $parallelism")
}

fun checkRadix(radix: Int) {
    // Accepts 2 through 36 inclusive.
    if (2 > radix || radix >= 37) {
        throw IllegalArgumentException("radix $radix was not in valid range ${IntRangeSpec(2, 36, 1)}")
    }
}

fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    // Bounds are checked before order, so (2, 1, 5) passes the bounds and then fails as from > to.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex <= toIndex) {
        return
    }
    Checks.failIndexOrder("fromIndex: ", fromIndex, " > toIndex: ", toIndex)
}

fun javaObjectType(type: TypeDescriptor): Class<*> {
    val clazz = (type as ClassTypeDescriptor).toJavaClass()
    // Primitive classes map to their boxed types, so int becomes Integer. Non-primitive classes
    // are returned unchanged.
    if (clazz.isPrimitive) {
        when (clazz.name) {
            "double" -> return java.lang.Double::class.java
            "int" -> return java.lang.Integer::class.java
            "byte" -> return java.lang.Byte::class.java
            "char" -> return java.lang.Character::class.java
            "long" -> return java.lang.Long::class.java
            "void" -> return java.lang.Void::class.java
            "boolean" -> return java.lang.Boolean::class.java
            "float" -> return java.lang.Float::class.java
            "short" -> return java.lang.Short::class.java
        }
    }
    return clazz
}

fun isFunctionOfArity(arity: Int, obj: Any?): Boolean {
    // A declared arity is checked before the interface tests so that it takes precedence. Objects
    // without the marker are never matched, and unknown shapes give -1.
    return obj is FunctionMarker && when (obj) {
        is FunctionWithArity -> obj.arity
        is Function0<*> -> 0
        is Function1<*, *> -> 1
        is Function2<*, *, *> -> 2
        is Function3<*, *, *, *> -> 3
        is Function4<*, *, *, *, *> -> 4
        is Function5<*, *, *, *, *, *> -> 5
        is Function6<*, *, *, *, *, *, *> -> 6
        is Function7<*, *, *, *, *, *, *, *> -> 7
        is Function8<*, *, *, *, *, *, *, *, *> -> 8
        is Function9<*, *, *, *, *, *, *, *, *, *> -> 9
        is Function10<*, *, *, *, *, *, *, *, *, *, *> -> 10
        is Function11<*, *, *, *, *, *, *, *, *, *, *, *> -> 11
        is Function12<*, *, *, *, *, *, *, *, *, *, *, *, *> -> 12
        is Function13<*, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 13
        is Function14<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 14
        is Function15<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 15
        is Function16<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 16
        is Function17<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 17
        is Function18<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 18
        is Function19<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 19
        is Function20<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 20
        is Function21<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 21
        is Function22<*, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *, *> -> 22
        else -> -1
    } == arity
}

fun launchInScope(
    scope: ScopeOwner,
    context: LaunchContext?,
    block: Function2<Any?, Any?, Any?>,
    defaultsMask: Int
): StandaloneJob {
    // Bit 0 of the mask selects the empty context instead of the given one
    val requested: ExecutionContext? = if ((defaultsMask and 1) != 0) EmptyContext.INSTANCE else context
    val merged = ContextMerging.foldCopies(scope.coroutineContext, requested, true)
    val dispatcher: DefaultDispatcher = DispatcherDefaults.DEFAULT
    // The default dispatcher is added only when no interceptor is present and the merged context
    // is not already that dispatcher.
    val jobContext = if (merged !== dispatcher && merged.get(ContextKey.INTERCEPTOR) == null) {
        merged.plus(dispatcher)
    } else {
        merged
    }
    val job = StandaloneJob(jobContext, true)
    job.start(1, job, block)
    return job
}

/**
 * Connecting and disconnecting both show as unavailable; any other ordinal throws.
 */
fun quickTileStateFor(state: ConnectionState): QuickTileState = when (state.ordinal) {
    0 -> QuickTileState(TileStatus.INACTIVE, R.string.quick_tile_connect)
    1 -> QuickTileState(TileStatus.UNAVAILABLE, R.string.quick_tile_connecting)
    2 -> QuickTileState(TileStatus.ACTIVE, R.string.quick_tile_connected)
    3 -> QuickTileState(TileStatus.UNAVAILABLE, R.string.quick_tile_disconnecting)
    else -> throw MissingBranchException()
}

fun checkIpcMessageSize(message: Any?) {
    // An empty map skips size estimation entirely.
    if (message is Map<*, *> && message.isEmpty()) {
        return
    }
    val estimator = SizeEstimator()
    estimator.byteBudget = 4194294
    estimator.itemBudget = 100000
    // The message must stay within both the byte budget and the item budget.
    if (estimator.fits(0, message)) {
        return
    }
    Validation.fail("IPC message exceeds the 4 MiB limit")
}

fun throwClassCast(obj: Any?, typeName: String) {
    val message = (if (obj == null) "null" else obj.javaClass.name) + " cannot be cast to " + typeName
    val exception = ClassCastException(message)
    // Frames of this file's class are trimmed from the trace
    RuntimeSupport.sanitizeStackTrace(object {}.javaClass.enclosingClass.name, exception)
    throw exception
}

fun jsonObjectToMap(json: JSONObject): LinkedHashMap<String, Any?> {
    // The linked map keeps the order in which the JSON keys are iterated.
    val map = LinkedHashMap<String, Any?>(json.length())
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = unwrapJsonValue(json.get(key))
    }
    return map
}

@Throws(JSONException::class)
fun unwrapJsonValue(value: Any?): Any? {
    if (value is JSONObject) {
        return jsonObjectToMap(value)
    }
    if (value is JSONArray) {
        val length = value.length()
        val list = ArrayList<Any?>(length)
        for (i in 0 until length) {
            list.add(unwrapJsonValue(value.get(i)))
        }
        return list
    }
    // JSONObject.NULL becomes a real null; nested objects and arrays are converted recursively.
    return if (value == JSONObject.NULL) null else value
}

fun parseIpcJson(text: String): JSONObject? {
    // Size is checked before parsing, so oversized text is never parsed. Malformed text within the
    // limit still makes the constructor throw JSONException.
    if (CoreSupport.fitsInBytes(4194304, text)) {
        return JSONObject(text)
    }
    Validation.fail("IPC message exceeds the 4 MiB limit")
    return null
}
