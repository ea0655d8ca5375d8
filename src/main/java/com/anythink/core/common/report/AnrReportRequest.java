/*
 * Builds an ANR tracking upload whose body is a protobuf payload, gzip-compressed, produced by
 * BodyEncoder from an AnrReport that joins the ANR file, its timestamp, a key and a JSON metadata
 * object. getBody calls buildJson once, encodes the result and caches the bytes, so later calls
 * and retries send the same body. clearCache drops both cached values so the next getBody rebuilds
 * them. getUrl prefers an ANR address from the parsed config and otherwise uses a built-in base
 * address.
 */
package com.anythink.core.common.report;

import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.AdError;
import com.anythink.core.common.NetworkInfo;
import com.anythink.core.common.config.ConfigManager;
import com.anythink.core.common.config.urls.ConfigFields;
import com.anythink.core.common.log.ReportLogger;
import com.anythink.core.common.report.event.EventType;
import com.anythink.core.common.report.anr.AnrReport;
import com.anythink.core.common.util.StackTraceReporter;
import com.anythink.core.common.util.SystemInfo;
import com.anythink.core.strategy.AdBean;
import com.anythink.core.strategy.ConfigParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonUtils;

public final class AnrReportRequest extends BaseReportRequest {

    private final File anrFile;
    private final String sampleRate;
    private final long timestamp;
    /**
     * Both volatile fields are written inside the synchronized block of getBody and read without a
     * lock on its fast path.
     */
    private volatile byte[] cachedBytes;
    private volatile AnrReport encodedReport;
    private final Context context;
    private final boolean gzipEnabled;
    private final String anrKey;
    private final String appId;
    private final String appKey;

    // 带 anrKey 的构造函数
    public AnrReportRequest(Context context, File anrFile, long timestamp,
                            String sampleRate, String anrKey) {
        // The key is passed unchanged into AnrReport when the body is built.
        this.anrKey = anrKey; // 直接使用传入的 anrKey
        this.context = context;
        this.anrFile = anrFile;
        this.timestamp = timestamp;
        this.sampleRate = sampleRate;
        // Compression is always on, so getHeaders always sends the gzip encoding header and
        // BodyEncoder always receives true.
        this.gzipEnabled = true;
        // App id and key are read from ConfigManager once, here, so later config changes do not
        // affect this request.
        this.appId = ConfigManager.getInstance().getAppId();
        this.appKey = ConfigManager.getInstance().getAppKey();
    }

    // anrKey 使用默认值
    private AnrReportRequest(Context context, File anrFile, long timestamp,
                             String sampleRate) {
        // An ANR without its own key gets the literal string "{}".
        this(context, anrFile, timestamp, sampleRate, "{}"); // 默认空 JSON
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public EventType getEventType() {
        return EventType.create("tracking");
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public int getRetryCount() {
        // Six retries are declared here, while shouldRetry below rejects every response code.
        return 6;
    }

    @Override
    public String getUrl() {
        NetworkInfo.getInstance();
        ConfigParser configParser = ConfigParser.getInstance(ConfigManager.getInstance().getContext());
        AdBean adBean = CommonUtils.resolveBannerSetting(configParser);
        String baseUrl;
        // NetworkInfo's flag selects which of the two built-in addresses is used as the fallback
        // base.
        if (NetworkInfo.isAlternateUrlEnabled()) {
            baseUrl = ((ConfigFields) null).anrAlternateUrl;
        } else {
            baseUrl = ((ConfigFields) null).anrDefaultUrl;
        }
        ReportLogger.getInstance();
        // 下发地址以 http 开头时直接拼接路径，否则与默认地址组合
        if (adBean != null) {
            String serverUrl = adBean.getAnrUrl();
            if (!TextUtils.isEmpty(serverUrl)) {
                return serverUrl.startsWith("http") ?
                        serverUrl + "/v2/open/anr_pb" :
                        StackTraceReporter.buildUrl(baseUrl, serverUrl);
            }
        }
        return baseUrl;
    }

    @Override
    public Object convertResponse(Object data) {
        return data;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-protobuf");
        if (gzipEnabled) {
            header.put("Content-Encoding", "gzip");
        }
        return header;
    }

    @Override
    public Map<String, Object> getParams() {
        return null; // ANR 使用 body 传输数据
    }

    @Override
    public byte[] getBody() {
        // Fast path without locking. After the first successful encode, every caller gets the same
        // array.
        byte[] cached = cachedBytes;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            // Re-checked under the lock so two threads that both missed the fast path encode only
            // once.
            if (cachedBytes != null) {
                return cachedBytes;
            }
            try {
                AnrReport report = encodedReport = new AnrReport(buildJson(), anrFile, timestamp, anrKey);
                cachedBytes = BodyEncoder.encode(appKey, report, gzipEnabled);
                return cachedBytes;
            } catch (Throwable e) {
                // Any failure while building or encoding resets both caches and returns null, so a
                // later call starts from scratch instead of reusing a half-built report.
                clearCache();
                return null;
            }
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onError(AdError adError) {
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public JSONObject buildJson() {
        // Starts from the parent's base JSON. The parent's extra JSON is merged in afterwards.
        JSONObject baseInfo = super.buildJson();
        JSONObject deviceInfo = super.buildExtraJson();

        try {
            baseInfo.put("app_id", appId);
            baseInfo.put("nw_ver", SystemInfo.getNetworkVersionInfo().toString());

            // Merging runs after app_id and nw_ver are set, so a device-info key with the same
            // name overwrites them.
            ReportUtils.mergeJson(baseInfo, deviceInfo);
            ReportUtils.addCustomData(baseInfo);

            // Set after the merge and custom data, so this value wins over any same-named key from
            // those sources.
            baseInfo.put("tcp_tk_da_type", 1);

            // The sample rate is written under two keys, and only when it is non-empty. If any put
            // throws JSONException, the object is returned with whatever keys were set before the
            // failure.
            if (!TextUtils.isEmpty(sampleRate)) {
                baseInfo.put("tcp_rate", sampleRate);
                baseInfo.put("sample_rate", sampleRate);
            }
        } catch (JSONException e) {
        }
        return baseInfo;
    }

    public void clearCache() {
        cachedBytes = null;
        encodedReport = null;
    }

    @Override
    public boolean shouldRetry(int code) {
        // Returns false for every code, whatever isRetryable and getRetryCount declare.
        return false;
    }
}
