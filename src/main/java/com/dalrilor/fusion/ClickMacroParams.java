/*
 * Collects the values for one ad event and stores each in a field whose @MacroField annotation
 * names the macro token it stands for. The constructor copies identifiers and flags from the
 * AdResponse, then fills view geometry and down/up coordinates when touch data exists. When
 * tracking data exists, it also fills sensor readings and the slide value. The interactive event
 * code is stored in a field before any fill method runs, because the coordinate and slide methods
 * choose their branch from it. Most coordinates come in pairs: a plain value from
 * MessageFormatter.join and an "abs" value passed through toDisplayValue.
 */
package com.dalrilor.fusion;

import android.content.Context;
import android.text.TextUtils;

import unnamed.MessageFormatter;

public class ClickMacroParams extends BaseAdParams {

    @MacroField(macros = "__ACTION__")
    private final String action;

    @MacroField(macros = "__REQUESTUUID__")
    private final String requestUuid;

    @MacroField(macros = "__TS__")
    private final String timestamp;

    @MacroField(macros = "__VIDEO_DURATION__")
    private long videoDuration;

    @MacroField(macros = "__IS_CACHE__")
    private int isCache;

    @MacroField(macros = "__CACHE_REQUESTUUID__")
    private final String cacheRequestUuid;

    @MacroField(macros = "__INTERACTIVE__")
    private String interactive

            ;

    @MacroField(macros = "__ADX__")
    private String adX;
    @MacroField(macros = "__ABS_ADX__")
    private String absAdX;

    @MacroField(macros = "__ADY__")
    private String adY;
    @MacroField(macros = "__ABS_ADY__")
    private String absAdY;

    @MacroField(macros = "__WIDTH__")
    private String width;
    @MacroField(macros = "__ABS_WIDTH__")
    private String absWidth;

    @MacroField(macros = "__HEIGHT__")
    private String height;
    @MacroField(macros = "__ABS_HEIGHT__")
    private String absHeight;

    /**
     * Set only on the click or gesture trigger path; otherwise it stays null, unlike the
     * coordinate fields beside it, which get the -999 placeholder.
     */
    @MacroField(macros = "__DOWN_TS__")
    private String downTimestamp;
    @MacroField(macros = "__SRC_DOWN_X__")
    private String srcDownX;
    @MacroField(macros = "__ABS_SRC_DOWN_X__")
    private String absSrcDownX;
    @MacroField(macros = "__SRC_DOWN_Y__")
    private String srcDownY;
    @MacroField(macros = "__ABS_SRC_DOWN_Y__")
    private String absSrcDownY;

    @MacroField(macros = "__AD_DOWN_X__")
    private String adDownX;
    @MacroField(macros = "__ABS_AD_DOWN_X__")
    private String absAdDownX;
    @MacroField(macros = "__AD_DOWN_Y__")
    private String adDownY;
    @MacroField(macros = "__ABS_AD_DOWN_Y__")
    private String absAdDownY;

    @MacroField(macros = "__MAT_DOWN_X__")
    private String matDownX;
    @MacroField(macros = "__ABS_MAT_DOWN_X__")
    private String absMatDownX;
    @MacroField(macros = "__MAT_DOWN_Y__")
    private String matDownY;
    @MacroField(macros = "__ABS_MAT_DOWN_Y__")
    private String absMatDownY;
    /**
     * Like downTimestamp, written only on the click or gesture path and left null for every other
     * event code.
     */
    @MacroField(macros = "__UP_TS__")
    private String upTimestamp;

    @MacroField(macros = "__SRC_UP_X__")
    private String srcUpX;
    @MacroField(macros = "__ABS_SRC_UP_X__")
    private String absSrcUpX;
    @MacroField(macros = "__SRC_UP_Y__")
    private String srcUpY;
    @MacroField(macros = "__ABS_SRC_UP_Y__")
    private String absSrcUpY;

    @MacroField(macros = "__AD_UP_X__")
    private String adUpX;
    @MacroField(macros = "__ABS_AD_UP_X__")
    private String absAdUpX;
    @MacroField(macros = "__AD_UP_Y__")
    private String adUpY;
    @MacroField(macros = "__ABS_AD_UP_Y__")
    private String absAdUpY;

    @MacroField(macros = "__MAT_UP_X__")
    private String matUpX;
    @MacroField(macros = "__ABS_MAT_UP_X__")
    private String absMatUpX;
    @MacroField(macros = "__MAT_UP_Y__")
    private String matUpY;
    @MacroField(macros = "__ABS_MAT_UP_Y__")
    private String absMatUpY;

    /**
     * Angle macros are int copies of the unannotated floats matX, matY and matZ. Those floats are
     * filled from track point 4 or the sensor fallback and have no macro of their own.
     */
    @MacroField(macros = "__AGL_X__")
    private int aglX;
    private float matX;
    @MacroField(macros = "__AGL_Y__")
    private int aglY;
    private float matY;
    @MacroField(macros = "__AGL_Z__")
    private int aglZ;
    private float matZ;
    /**
     * Acceleration macros are the raw float readings scaled by 100 and converted to int in
     * fillSensorData. The raw fields start at 0f, so an axis that nothing sets converts from 0.
     */
    @MacroField(macros = "__ACC_X__")
    private int accX;
    private float accelRawX = 0f;
    @MacroField(macros = "__ACC_Y__")
    private int accY;
    private float accelRawY = 0f;
    @MacroField(macros = "__ACC_Z__")
    private int accZ;
    private float accelRawZ = 0f;
    /**
     * Set only when the tracking data has a non-empty track; the sensor fallback leaves it at 0.
     */
    @MacroField(macros = "__SENSOR_DURATION__")
    private long sensorDuration;

    /**
     * Stays null when the sensor info or its slide config is missing.
     */
    @MacroField(macros = "__SLD__")
    private String slide;

    @MacroField(macros = "__RW_USER_ID__")
    private String rwUserId;

    @MacroField(macros = "__RW_CUSTOM_DATA__")
    private String rwCustomData;

    /**
     * Holds the application context rather than the caller's context, so this object does not
     * retain an Activity; toDisplayValue reads it.
     */
    private final Context appContext;
    /**
     * Placeholder written into every down/up coordinate field when the event is neither a click
     * nor a gesture trigger. It is the same number that fillSensorData refuses to scale.
     */
    private final String defaultValue = "-999";

    private int eventCode;

    /**
     * Requires non-null context, source and adInfo, because each is dereferenced directly. Touch
     * and tracking data are optional: without touch data the geometry fields stay null, and
     * without tracking data the sensor, acc, angle and slide fields keep their Java defaults.
     */
    public ClickMacroParams(Context context, EventSource source, AdResponse adInfo) {
        this.appContext = context.getApplicationContext();
        this.action = source.getEventCode() + "";
        this.requestUuid = adInfo.getRequestUuid();
        this.timestamp = MessageFormatter.build(new StringBuilder(), "");
        // Must be assigned before the fill calls below, because fillDownX, fillDownY, fillUpX and
        // fillUpY read this field to choose between real coordinates and placeholders.
        eventCode = adInfo.getInteractiveEventCode();
        this.cacheRequestUuid = adInfo.getCacheRequestUuid();
        // For example, an event code of 5 gives "5", while -1 gives an empty string.
        this.interactive = eventCode != -1 ? eventCode + "" : "";
        this.rwUserId = adInfo.getRewardUserId();
        this.rwCustomData = adInfo.getRewardCustomData();
        this.isCache = adInfo.getIsCache();
        this.videoDuration = adInfo.getVideoDuration();
        TouchInfo touchInfo = adInfo.getTouchInfo();
        if (touchInfo != null) {
            fillViewX(touchInfo);
            fillViewY(touchInfo);
            fillViewWidth(touchInfo);
            fillViewHeight(touchInfo);
            fillDownX(touchInfo);
            fillDownY(touchInfo);
            fillUpX(touchInfo);
            fillUpY(touchInfo);
        }
        // Sensor and slide filling both run only inside this check. fillInteractiveData receives
        // the same event code as the field, plus the sensor info.
        TrackingInfo.TrackingData trackingData = adInfo.getTrackingData();
        if (trackingData != null) {
            fillSensorData(trackingData, adInfo.getSensorInfo());
            fillInteractiveData(eventCode, adInfo.getSensorInfo());
        }
    }

    /**
     * Fallback used when the track string is empty. Mode 1 copies the sensor's angles and
     * acceleration unchanged. Mode 2 compares each axis of track point 1 (acceleration) and point
     * 4 (angles) with the sensor reading, then stores MathUtils.toInt of the larger track value or
     * else the normalized sensor value. Any other mode, or a missing point, leaves those fields
     * unchanged.
     */
    private void fillSensorFromTracks(TrackingInfo.TrackingData trackingData, SensorInfo sensorInfo) {
        if (sensorInfo != null) {
            if (sensorInfo.getMode() == 1) {
                matX = sensorInfo.getAngleX();
                matY = sensorInfo.getAngleY();
                matZ = sensorInfo.getAngleZ();

                accelRawX = sensorInfo.getAccelX();
                accelRawY = sensorInfo.getAccelY();
                accelRawZ = sensorInfo.getAccelZ();
            }

            if (sensorInfo.getMode() == 2) {
                if (trackingData != null) {
                    TrackingInfo.TrackingPoint srcPoint = trackingData.getPoint(1);
                    if (srcPoint != null) {
                        // Example: with point x 3.0 and sensor accel x 1.5, the point wins and
                        // toInt(3.0) is stored. With point x 1.0, NumberUtils.normalize(1.5) goes
                        // to toInt instead.
                        accelRawX = MathUtils.toInt(srcPoint.x > sensorInfo.getAccelX() ? srcPoint.x : NumberUtils.normalize(sensorInfo.getAccelX()));
                        accelRawY = MathUtils.toInt(srcPoint.y > sensorInfo.getAccelY() ? srcPoint.y : NumberUtils.normalize(sensorInfo.getAccelY()));
                        accelRawZ = MathUtils.toInt(srcPoint.z > sensorInfo.getAccelZ() ? srcPoint.z : NumberUtils.normalize(sensorInfo.getAccelZ()));
                    }

                    TrackingInfo.TrackingPoint matPoint = trackingData.getPoint(4);
                    if (matPoint != null) {
                        matX = MathUtils.toInt(matPoint.x > sensorInfo.getAngleX() ? matPoint.x : NumberUtils.normalize(sensorInfo.getAngleX()));
                        matY = MathUtils.toInt(matPoint.y > sensorInfo.getAngleY() ? matPoint.y : NumberUtils.normalize(sensorInfo.getAngleY()));
                        matZ = MathUtils.toInt(matPoint.z > sensorInfo.getAngleZ() ? matPoint.z : NumberUtils.normalize(sensorInfo.getAngleZ()));
                    }
                }
            }
        }
    }

    /**
     * Prefers the recorded track. When its text is non-empty, point 1 supplies raw acceleration,
     * point 4 supplies the angles, and the track duration becomes sensorDuration; otherwise it
     * defers to fillSensorFromTracks. Either way, it then derives the int macro fields from
     * whatever raw floats were set.
     */
    private void fillSensorData(TrackingInfo.TrackingData trackingData, SensorInfo sensorInfo) {
        if (trackingData != null) {
            if (!TextUtils.isEmpty(trackingData.getTrack())) {
                TrackingInfo.TrackingPoint srcPoint = trackingData.getPoint(1);
                if (srcPoint != null) {
                    accelRawX = srcPoint.x;
                    accelRawY = srcPoint.y;
                    accelRawZ = srcPoint.z;
                }
                TrackingInfo.TrackingPoint matPoint = trackingData.getPoint(4);
                if (matPoint != null) {
                    matX = matPoint.x;
                    matY = matPoint.y;
                    matZ = matPoint.z;
                }
                sensorDuration = trackingData.getDuration();
            } else {
                fillSensorFromTracks(trackingData, sensorInfo);
            }
        }
        // Example: a raw value of 0.25 becomes toInt(25.0). A raw -999 skips the scaling and
        // reaches toInt as -999 rather than -99900.
        accX = MathUtils.toInt(accelRawX != -999 ? accelRawX * 100 : accelRawX);
        accY = MathUtils.toInt(accelRawY != -999 ? accelRawY * 100 : accelRawY);
        accZ = MathUtils.toInt(accelRawZ != -999 ? accelRawZ * 100 : accelRawZ);

        // Angles come from matX/matY/matZ, which track point 4 or the sensor fallback set. They
        // stay 0f when neither did.
        aglX = MathUtils.toInt(matX);
        aglY = MathUtils.toInt(matY);
        aglZ = MathUtils.toInt(matZ);
    }

    /**
     * Only the click and gesture triggers carry real down coordinates. For them, the ad and mat X
     * fields both take the view-relative down X and the src fields take the raw down X, each as a
     * joined string plus its toDisplayValue form. Every other event code gets -999 in all six
     * fields.
     */
    private void fillDownX(TouchInfo touchInfo) {
        int touchDownX = touchInfo.getDownX();
        int touchDownRawX = touchInfo.getDownRawX();
        if (eventCode == EventTypes.InteractiveTrigger.CLICK_INTERACTIVE_TRIGGER.getEventCode() ||
                eventCode == EventTypes.InteractiveTrigger.GESTURE_INTERACTIVE_TRIGGER.getEventCode()) {
            this.downTimestamp = touchInfo.getDownTimestamp() + "";
            this.adDownX = MessageFormatter.join(touchDownX, "");
            this.absAdDownX = toDisplayValue(touchDownX);

            this.matDownX = MessageFormatter.join(touchDownX, "");
            this.absMatDownX = toDisplayValue(touchDownX);

            this.srcDownX = MessageFormatter.join(touchDownRawX, "");
            this.absSrcDownX = toDisplayValue(touchDownRawX);
        } else {
            this.adDownX = defaultValue;
            this.absAdDownX = defaultValue;
            this.matDownX = defaultValue;
            this.absMatDownX = defaultValue;
            this.srcDownX = defaultValue;
            this.absSrcDownX = defaultValue;
        }
    }

    /**
     * Same rule as fillDownX for the Y axis, except that the down timestamp is written only by
     * fillDownX.
     */
    private void fillDownY(TouchInfo touchInfo) {
        int touchDownY = touchInfo.getDownY();
        int touchDownRawY = touchInfo.getDownRawY();
        if (eventCode == EventTypes.InteractiveTrigger.CLICK_INTERACTIVE_TRIGGER.getEventCode() ||
                eventCode == EventTypes.InteractiveTrigger.GESTURE_INTERACTIVE_TRIGGER.getEventCode()) {
            this.adDownY = MessageFormatter.join(touchDownY, "");
            this.absAdDownY = toDisplayValue(touchDownY);
            this.matDownY = MessageFormatter.join(touchDownY, "");
            this.absMatDownY = toDisplayValue(touchDownY);

            this.srcDownY = MessageFormatter.join(touchDownRawY, "");
            this.absSrcDownY = toDisplayValue(touchDownRawY);
        } else {
            this.adDownY = defaultValue;
            this.absAdDownY = defaultValue;
            this.matDownY = defaultValue;
            this.absMatDownY = defaultValue;
            this.srcDownY = defaultValue;
            this.absSrcDownY = defaultValue;
        }
    }

    /**
     * View position and size are filled for every event code whenever touch info exists, unlike
     * the down/up coordinates.
     */
    private void fillViewX(TouchInfo touchInfo) {
        int touchViewX = touchInfo.getViewX();
        this.adX = MessageFormatter.join(touchViewX, "");
        this.absAdX = toDisplayValue(touchViewX);
    }

    private void fillViewY(TouchInfo touchInfo) {
        int touchViewY = touchInfo.getViewY();
        this.adY = MessageFormatter.join(touchViewY, "");
        this.absAdY = toDisplayValue(touchViewY);
    }

    private void fillViewWidth(TouchInfo touchInfo) {
        int touchViewWidth = touchInfo.getViewWidth();
        this.width = MessageFormatter.join(touchViewWidth, "");
        this.absWidth = toDisplayValue(touchViewWidth);
    }

    private void fillViewHeight(TouchInfo touchInfo) {
        int touchViewHeight = touchInfo.getViewHeight();
        this.height = MessageFormatter.join(touchViewHeight, "");
        this.absHeight = toDisplayValue(touchViewHeight);
    }

    /**
     * Mirrors fillDownX for the up event, including writing upTimestamp only on the click or
     * gesture path.
     */
    private void fillUpX(TouchInfo touchInfo) {
        int touchUpX = touchInfo.getUpX();
        int touchUpRawX = touchInfo.getUpRawX();

        if (eventCode == EventTypes.InteractiveTrigger.CLICK_INTERACTIVE_TRIGGER.getEventCode() ||
                eventCode == EventTypes.InteractiveTrigger.GESTURE_INTERACTIVE_TRIGGER.getEventCode()) {
            this.upTimestamp = touchInfo.getUpTimestamp() + "";
            this.adUpX = MessageFormatter.join(touchUpX, "");
            this.absAdUpX = toDisplayValue(touchUpX);
            this.matUpX = MessageFormatter.join(touchUpX, "");
            this.absMatUpX = toDisplayValue(touchUpX);
            this.srcUpX = MessageFormatter.join(touchUpRawX, "");
            this.absSrcUpX = toDisplayValue(touchUpRawX);
        } else {
            this.adUpX = defaultValue;
            this.absAdUpX = defaultValue;
            this.matUpX = defaultValue;
            this.absMatUpX = defaultValue;
            this.srcUpX = defaultValue;
            this.absSrcUpX = defaultValue;
        }
    }

    /**
     * Y-axis counterpart of fillUpX; it leaves upTimestamp to fillUpX.
     */
    private void fillUpY(TouchInfo touchInfo) {
        int touchUpY = touchInfo.getUpY();
        int touchUpRawY = touchInfo.getUpRawY();


        if (eventCode == EventTypes.InteractiveTrigger.CLICK_INTERACTIVE_TRIGGER.getEventCode() ||
                eventCode == EventTypes.InteractiveTrigger.GESTURE_INTERACTIVE_TRIGGER.getEventCode()) {
            this.adUpY = MessageFormatter.join(touchUpY, "");
            this.absAdUpY = toDisplayValue(touchUpY);
            this.matUpY = MessageFormatter.join(touchUpY, "");
            this.absMatUpY = toDisplayValue(touchUpY);
            this.srcUpY = MessageFormatter.join(touchUpRawY, "");
            this.absSrcUpY = toDisplayValue(touchUpRawY);
        } else {
            this.adUpY = defaultValue;
            this.absAdUpY = defaultValue;
            this.matUpY = defaultValue;
            this.absMatUpY = defaultValue;
            this.srcUpY = defaultValue;
            this.absSrcUpY = defaultValue;
        }
    }

    /**
     * Picks the slide value from the slide config by event code. The click, optimize, invoke and
     * landing-page triggers share the click value, while gesture, shake and euler each have their
     * own. Any other code, including -1, falls to the default. The parameter shadows the field,
     * but the constructor passes the same value.
     */
    private void fillInteractiveData(int eventCode, SensorInfo sensorInfo) {
        if (sensorInfo != null && sensorInfo.getSlideConfig() != null) {
            if (eventCode == EventTypes.InteractiveTrigger.CLICK_INTERACTIVE_TRIGGER.getEventCode() ||
                    eventCode == EventTypes.InteractiveTrigger.OPTIMIZE_INTERACTIVE_TRIGGER.getEventCode() ||
                    eventCode == EventTypes.InteractiveTrigger.INVOKE_INTERACTIVE_TRIGGER.getEventCode() ||
                    eventCode == EventTypes.InteractiveTrigger.LANDING_PAGE_INTERACTIVE_TRIGGER.getEventCode()) {
                slide = sensorInfo.getSlideConfig().getClickSld();
            } else if (eventCode == EventTypes.InteractiveTrigger.GESTURE_INTERACTIVE_TRIGGER.getEventCode()) {
                slide = sensorInfo.getSlideConfig().getGestureSld();
            } else if (eventCode == EventTypes.InteractiveTrigger.SHAKE_INTERACTIVE_TRIGGER.getEventCode()) {
                slide = sensorInfo.getSlideConfig().getShakeSld();
            } else if (eventCode == EventTypes.InteractiveTrigger.EULER_INTERACTIVE_TRIGGER.getEventCode()) {
                slide = sensorInfo.getSlideConfig().getEulerSld();
            } else {
                slide = sensorInfo.getSlideConfig().getDefaultSld();
            }
        }
    }

    /**
     * Int coordinates widen to float on the way in. The converter's result is turned into a String
     * by concatenation, so the "abs" fields hold its text form.
     */
    private String toDisplayValue(float value) {
        return "" + Formatters.Formatter.convert(appContext, value);
    }
}
