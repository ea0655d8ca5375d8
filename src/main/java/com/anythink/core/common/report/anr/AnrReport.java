/*
 * Describes an ANR report as nested protobuf-style messages: a "1.0" version string in field 1,
 * process info in field 2 (device id plus the JSON params written by ParamsWriter), ANR data in
 * field 10, and a signature in field 20 that BodyEncoder adds after hashing. The constructor
 * requires an existing, non-empty regular file and keeps its length for writing later.
 */
package com.anythink.core.common.report.anr;

import com.anythink.core.common.config.ConfigManager;
import com.anythink.core.common.device.DeviceInfo;
import com.anythink.core.common.report.ReportBody;
import com.anythink.core.common.report.body.proto.ProtoWriter;
import com.anythink.core.common.system.SystemInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import unnamed.Logger;

public final class AnrReport implements ReportBody {

    private AnrReport(JSONObject json, File file, long time) {
        this(json, file, time, "{}");
    }

    public AnrReport(JSONObject json, File file, long time, String extra) {
        // A null or empty extra is replaced with "{}", so field 7 always carries a JSON-looking
        // string.
        if (null == extra || 0 == extra.length()) {
            extra = "{}";
        }
        this.extra = extra;
        this.json = json;
        this.file = file;
        this.time = time;
        // Per the language rules, "throw null" raises a NullPointerException. A missing file, a
        // directory or a zero-length file therefore fails construction with an NPE after logging.
        if (null == file || !file.exists() || !file.isFile()) {
            Logger.error("anr file invalid");
            throw null;
        }
        // The length is read once here and passed to writeFile later, instead of being read again
        // while writing.
        fileSize = file.length();
        if (fileSize <= 0) {
            Logger.error("anr file empty");
            throw null;
        }
    }

    private void writeAnrFields(ProtoWriter writer) throws IOException {
        writer.writeLong(1, time);
        writer.writeString(2, ConfigManager.getInstance().getAnrVersion());
        writer.writeMessage(3, AnrReport::writeSystemInfo);
        // Field 4 is written as a nested message with no content of its own.
        writer.writeMessage(4, AnrReport::writeEmpty);
        writer.writeFile(file, fileSize);
        writer.writeString(7, extra);
    }

    private static void writeDeviceId(ProtoWriter writer) throws IOException {
        writer.writeInt(1, DeviceInfo.getInstance().getDeviceId());
    }

    private static void writeSystemInfo(ProtoWriter writer) throws IOException {
        writer.writeString(1, SystemInfo.getInfo());
        writer.writeInt(2, DeviceInfo.getInstance().getStatus());
    }

    private void writeProcessInfo(ProtoWriter writer) throws IOException {
        writer.writeMessage(1, AnrReport::writeDeviceId);
        writer.writeMessage(2, this::writeParams);
    }

    private static void writeEmpty(ProtoWriter writer) {
    }

    private void writeParams(ProtoWriter writer) throws IOException {
        ParamsWriter.writeParams(writer, json);
    }

    @Override
    public void writeTo(ProtoWriter writer) throws IOException {
        writer.writeString(1, "1.0");
        writer.writeMessage(2, this::writeProcessInfo);
        writer.writeMessage(10, this::writeAnrFields);
    }

    /**
     * There is no per-report state to clear, so reset does nothing.
     */
    @Override
    public void reset() {
        // ignore
    }

    @Override
    public void writeSign(ProtoWriter writer, String sign) throws IOException {
        writer.writeString(20, sign);
    }

    private final JSONObject json;

    private final File file;

    private final long time;

    private final long fileSize;

    private final String extra;
}
