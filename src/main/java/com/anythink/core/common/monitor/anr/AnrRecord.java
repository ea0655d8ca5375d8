/*
 * Copies every field of an AnrPayloadBuilder into an immutable record, taking payloadSize as the
 * builder already computed it.
 */
package com.anythink.core.common.monitor.anr;

import java.util.Collections;
import java.util.Map;

/**
 * ANR 采样记录：一次采样数据的不可变对象，全字段只读。
 */
public final class AnrRecord {

    // ==================== 字段 ====================

    public final long startTime;
    public final long endTime;
    public final String stackTrace;
    public final int payloadSize;
    public final String threadName;
    public final String message;
    public final String info;
    public final String extra;
    public final String header;
    public final Map<String, Object> extras;

    // ==================== 构造 ====================

    /**
     * AnrPayloadBuilder 统一构建入口。
     */
    public AnrRecord(AnrPayloadBuilder b) {
        this.startTime   = b.startTime;
        this.endTime     = b.endTime;
        this.stackTrace  = b.stackTrace;
        this.payloadSize = b.payloadSize;
        this.threadName  = b.threadName;
        this.message     = b.message;
        this.info        = b.info;
        this.extra       = b.extra;
        this.header      = b.header;
        // The extras reference is shared with the builder, which already holds an unmodifiable
        // map; the emptyMap fallback only matters if b.extras is null.
        this.extras      = b.extras != null ? b.extras : Collections.emptyMap();
    }


    // ==================== 访问器 ====================

    private long getStartTime()   { return startTime; }
    private long getEndTime()     { return endTime; }
    private String getStackTrace() { return stackTrace; }
    private int getPayloadSize()   { return payloadSize; }
    private String getHeader()     { return header; }
    private String getThreadName() { return threadName; }
    private String getMessage()    { return message; }
    private String getInfo()       { return info; }
    private String getExtra()      { return extra; }
    private Map<String, Object> getExtras() { return extras; }
}
