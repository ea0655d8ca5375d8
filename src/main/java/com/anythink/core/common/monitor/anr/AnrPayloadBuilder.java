/*
 * Holds the timings, text fields and extras of one ANR sample as public final fields and computes
 * payloadSize from the content. The shorter constructors chain to the full public one, filling
 * absent text fields and extras with null and, where no start is given, startTime with 0.
 * payloadSize is 40 plus the UTF-8 byte length of every string and of each extras key and
 * String.valueOf value, and an explicit positive size can only raise it.
 */
package com.anythink.core.common.monitor.anr;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AnrPayloadBuilder {

    public static final int SMALL_SIZE = 64;
    public static final int LARGE_SIZE = 128;

    public final long startTime;
    public final long endTime;
    public final String stackTrace;
    public final String threadName;
    public final String message;
    public final String info;
    public final String extra;
    public final String header;
    public final Map<String, Object> extras;
    public final int payloadSize;

    private AnrPayloadBuilder(long startTime, long endTime, String stackTrace,
                              int payloadSize) {
        this(startTime, endTime, stackTrace, payloadSize, null, null, null);
    }

    private AnrPayloadBuilder(long startTime, long endTime, String stackTrace,
                              int payloadSize, String threadName,
                              String message, String info) {
        this(startTime, endTime, stackTrace, payloadSize, threadName, message, info, null, null, null);
    }

    /**
     * Takes no start time, so startTime is set to 0.
     */
    private AnrPayloadBuilder(long endTime, String stackTrace, int payloadSize) {
        this(0, endTime, stackTrace, payloadSize);
    }

    public AnrPayloadBuilder(long startTime, long endTime, String stackTrace,
                             int payloadSize, String threadName, String message,
                             String info, String extra, String header, Map<String, Object> extras) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.message = message;
        this.info = info;
        this.extra = extra;
        this.header = header;
        // The copy keeps insertion order and is detached from the caller's map; null or empty
        // input becomes the empty map, so extras is never null.
        this.extras = extras != null && !extras.isEmpty()
                ? Collections.unmodifiableMap(new LinkedHashMap<>(extras))
                : Collections.emptyMap();

        // 字段长度兜底：先按内容计算一份估算值；
        // 若外部显式传入正的 payloadSize，则取“显式值”与“估算值”的较大者。
        int calculatedPayloadSize = estimateSize(stackTrace, threadName, message, info, extra, header, this.extras);
        // Example: stackTrace "abc" and threadName "main" with nothing else give 40 + 3 + 4 = 47;
        // an explicit 64 yields 64, while 0 or -1 yields 47.
        this.payloadSize = payloadSize > 0
                ? Math.max(calculatedPayloadSize, payloadSize)
                : calculatedPayloadSize;
    }

    private static int estimateSize(String stackTrace,
                                    String threadName,
                                    String message,
                                    String info,
                                    String extra,
                                    String header,
                                    Map<String, Object> extras) {
        // 固定基础开销 40，再加上各字符串的 UTF-8 字节数。
        long total = 40L;
        // total is a long, so adding several lengths, each capped at Integer.MAX_VALUE, cannot
        // overflow before the final clamp.
        total += utf8Length(stackTrace);
        total += utf8Length(threadName);
        total += utf8Length(message);
        total += utf8Length(info);
        total += utf8Length(extra);
        total += utf8Length(header);
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                total += utf8Length(e.getKey());
                // Null keys and null values add nothing; other values count by their
                // String.valueOf text.
                total += utf8Length(e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    // 按 UTF-8 编码计算字节数，未配对的代理字符按 1 字节计。
    private static int utf8Length(String str) {
        if (str == null) {
            return 0;
        }
        long length = 0L;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            // Example: "a" adds 1, "é" (U+00E9) adds 2, "中" adds 3, and a supplementary character
            // stored as a surrogate pair adds 4 while i skips its low half.
            if (ch <= 0x7F) {
                length += 1L;
            } else if (ch <= 0x7FF) {
                length += 2L;
            } else if (Character.isHighSurrogate(ch)) {
                if (i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1))) {
                    length += 4L;
                    i++;
                } else {
                    length += 1L;
                }
            } else if (Character.isSurrogate(ch)) {
                length += 1L;
            } else {
                length += 3L;
            }
            // Stops early once the count reaches the int cap, so a very long string returns
            // Integer.MAX_VALUE without scanning further.
            if (length >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) length;
    }
}
