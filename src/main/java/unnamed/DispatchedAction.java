/*
 * Bundles small deferred actions into one Function0. They start the native runtime from the
 * Flutter config, answer a method-channel call, track which ad sources of a load are still
 * pending, run two callbacks while swallowing errors, mark a reward video finished, tear down a
 * splash ad, or drop a completed reply from a call registry. Case 0 reaches initializeRuntime,
 * which passes the installation identity key to Bridge.initialize and applies the resulting
 * service state. Cases 2 and 3 share an AdLoadCollector: case 3 fills pendingSources and case 2
 * removes each loaded source, and either calls fireTimeout once the set is empty.
 */
package unnamed;

import android.content.Context;

import bridge.Bridge;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATRequestingInfo;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.IATSplashEyeAd;
import com.eldelio.client.MainActivity;
import com.eldelio.client.TunService;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * One Function0 type for several actions. kind selects the action and fixes what payload and
 * rawValue must hold.
 */
public final class DispatchedAction implements Function0 {
    public final byte kind;
    public final Object payload;

    public final Object rawValue;

    public DispatchedAction(Object payload, Object rawValue, byte kind) {
        this.kind = kind;
        this.payload = payload;
        this.rawValue = rawValue;
    }

    /**
     * initialize behind the installation identity's check: the runtime gets the configuration and
     * the identity seed, which is wiped afterwards.
     */
    public static Object initializeRuntime(MainActivity activity, String configJson, byte[] key) {
        Object obj = null;
        String initResult;
        // A null key skips the bridge entirely and ends in the identity-unavailable failure below.
        if (key == null) {
            initResult = null;
        } else {
            try {
                // The check sits inside the try, so the key is wiped even when a destroyed
                // activity makes this throw.
                if (activity.destroyed.get()) {
                    throw new IllegalStateException("Check failed.");
                }
                initResult = Bridge.initialize(configJson, key);
            } finally {
                // The key bytes are wiped once the bridge has used them.
                Arrays.fill(key, 0, key.length, (byte) 0);
            }
        }
        if (initResult != null) {
            // The reset runs under the state object's monitor and only when the state is STOPPED,
            // clearing the message and recording FAILED as the reason.
            StateMachine serviceState = TunService.state;
            synchronized (serviceState) {
                if (serviceState.state == ConnectionState.STOPPED) {
                    serviceState.message = "";
                    serviceState.errorReason = VpnErrorType.FAILED;
                }
            }
            // The bridge result is parsed as IPC JSON and handed to
            // MainActivity.applyServiceState, whose return value becomes this method's result.
            obj = MainActivity.applyServiceState(SharedHelpers.parseIpcJson(initResult));
        } else {
            // Reached for a null key or a null bridge result.
            Preconditions.throwIllegalStateMessage("installation identity unavailable");
        }
        return obj;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // payload is the MainActivity and rawValue is the Flutter argument map, which is
                // serialized to JSON before the identity lookup.
                MainActivity activity = (MainActivity) payload;
                Map config = (Map) rawValue;
                int initialValue = MainActivity.initialValue;
                String configJson = new JSONObject(config).toString();
                // The getClass() calls here and below act as null checks that fail fast with
                // NullPointerException.
                configJson.getClass();
                InstallationIdentity identity = InstallationIdentity.defaultInstance;
                Context applicationContext = activity.getApplicationContext();
                applicationContext.getClass();
                // A null key makes initializeRuntime fail instead of initializing.
                byte[] key = identity.getInstallationIdentity(applicationContext, true);
                return initializeRuntime(activity, configJson, key);
            }
            case 1: {
                // Replies to a Flutter method call with whatever the supplier returns; if the
                // supplier throws, the exception leaves invoke and success is never called.
                MethodChannel.Result result = (MethodChannel.Result) this.payload;
                Function0 supplier = (Function0) rawValue;
                int initialValue = MainActivity.initialValue;

                result.success(supplier.invoke());
                return UnitValue.INSTANCE;
            }
            case 2: {
                AdLoadCollector collector = (AdLoadCollector) this.payload;
                ATAdInfo adInfo = (ATAdInfo) rawValue;
                UnitValue unit = UnitValue.INSTANCE;
                // Callbacks that arrive after the collector is CLOSED are ignored.
                if (collector.phase != CollectorPhase.CLOSED) {
                    String adsourceId = adInfo.getAdsourceId();
                    if (adsourceId != null) {
                        // An empty source id is treated the same as a missing one.
                        if (adsourceId.length() <= 0) {
                            adsourceId = null;
                        }
                        // fireTimeout runs only when this removal empties the set; a source that
                        // was already removed or never listed changes nothing, because Set.remove
                        // returns false.
                        if (adsourceId != null && collector.pendingSources.remove(adsourceId) && collector.pendingSources.isEmpty()) {
                            collector.fireTimeout();
                        }
                    }
                }

                return unit;
            }
            case 3: {
                AdLoadCollector collector = (AdLoadCollector) payload;
                ATRequestingInfo requestingInfo = (ATRequestingInfo) rawValue;
                // A null requesting info makes both lists empty, so the set ends up empty and the
                // timeout fires at once.
                Object emptyList = kotlin.collections.CollectionsKt.emptyList();
                UnitValue unit = UnitValue.INSTANCE;
                if (collector.phase != CollectorPhase.CLOSED) {
                    Object outcome;
                    try {
                        // A missing loading or bidding list falls back to the empty list.
                        Object loadingAdInfoList = requestingInfo != null ? requestingInfo.getLoadingAdInfoList() : null;
                        Collection loadingInfos = (Collection) (loadingAdInfoList == null ? emptyList : loadingAdInfoList);
                        Object biddingAttemptAdInfoList = requestingInfo != null ? requestingInfo.getBiddingAttemptAdInfoList() : null;
                        Iterable biddingInfos = (Iterable) (biddingAttemptAdInfoList != null ? biddingAttemptAdInfoList : emptyList);
                        ArrayList arrayList;
                        // A Collection lets the list be presized to both sizes, while any other
                        // Iterable is appended element by element.
                        if (biddingInfos instanceof Collection) {
                            Collection biddingCollection = (Collection) biddingInfos;
                            arrayList = new ArrayList(loadingInfos.size() + biddingCollection.size());
                            arrayList.addAll(loadingInfos);
                            arrayList.addAll(biddingCollection);
                        } else {
                            arrayList = new ArrayList(loadingInfos);
                            kotlin.collections.CollectionsKt.addAll(arrayList, biddingInfos);
                        }

                        // The LinkedHashSet drops duplicate source ids and keeps first-seen order;
                        // e.g. loading [a, b] and bidding [b, c] give {a, b, c}.
                        LinkedHashSet adSourceIds = new LinkedHashSet();
                        outcome = adSourceIds;

                        int index = 0;
                        int size = arrayList.size();

                        while (index < size) {
                            Object info = arrayList.get(index);
                            index++;
                            adSourceIds.add(((ATAdInfo) info).getAdsourceId());
                        }
                    } catch (Throwable th) {
                        // Any failure while building the set, such as an element that is not an
                        // ATAdInfo, becomes a FailureResult.
                        outcome = new FailureResult(th);
                    }

                    // On failure pendingSources becomes an empty set, so the timeout fires right
                    // away instead of waiting on sources that were never recorded.
                    collector.pendingSources = (Set) (FailureResult.exceptionOrNull(outcome) != null ? new LinkedHashSet() : outcome);
                    if (collector.pendingSources.isEmpty()) {
                        collector.fireTimeout();
                    }
                }
                return unit;
            }
            case 4: {
                Function1 first = (Function1) payload;
                Function1 second = (Function1) rawValue;

                // Each callback gets null and runs in its own try, so a failure in the first still
                // lets the second run.
                try {
                    first.invoke(null);
                } catch (Throwable ignored) {
                }
                try {
                    second.invoke(null);
                } catch (Throwable ignored) {
                }
                return UnitValue.INSTANCE;
            }
            case 5: {
                RewardVideoController controller = (RewardVideoController) payload;
                RewardVideoLoader rewardVideoLoader = (RewardVideoLoader) rawValue;

                AdState adPlayState = (AdState) controller.state.value;
                // Only a PLAYING or REWARDED ad is marked finished; other states leave the flag as
                // it was.
                if (adPlayState == AdState.PLAYING || adPlayState == AdState.REWARDED) {
                    controller.finished = true;
                }

                // Only null-checks the loader; nothing else is done with it here.
                rewardVideoLoader.getClass();
                return UnitValue.INSTANCE;
            }
            case 6: {
                SplashAdController splashController = (SplashAdController) payload;
                ATSplashAdExtraInfo extraInfo = (ATSplashAdExtraInfo) rawValue;
                // Destroying the splash-eye ad is best effort: finish() runs whether extraInfo is
                // null or destroy throws.
                if (extraInfo != null) {
                    try {
                        IATSplashEyeAd atSplashEyeAd = extraInfo.getAtSplashEyeAd();
                        if (atSplashEyeAd != null) {
                            atSplashEyeAd.destroy();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                splashController.finish();
                return UnitValue.INSTANCE;
            }
            // Every kind other than 0 to 6 lands here and removes the reply held by the holder
            // from the registry's pending set.
            default: {
                CallRegistry callRegistry = (CallRegistry) payload;
                ObjectHolder objectHolder = (ObjectHolder) rawValue;
                ConcurrentHashMap.KeySetView keySet = callRegistry.pending;
                Object reply = objectHolder.value;
                // An unset holder value raises Kotlin's uninitialized-property exception for
                // "reply".
                if (reply != null) {
                    keySet.remove((OnceResult) reply);
                    return UnitValue.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("reply");
                throw null;
            }
        }
    }

    /**
     * The first argument is ignored; this overload stores the same three fields as the other
     * constructor.
     */
    public DispatchedAction(Object ignored, Object payload, Object rawValue, byte kind) {
        this.kind = kind;
        this.payload = payload;
        this.rawValue = rawValue;
    }
}
