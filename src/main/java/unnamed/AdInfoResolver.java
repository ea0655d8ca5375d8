package unnamed;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.rewardvideo.api.ATRewardVideoAd;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Holds three values. The String constructor stores a user id, custom data, and a map of both
 * under user_id and user_custom_data.
 */
public final class AdInfoResolver {
   public final Object userId;
   public final Object customData;
   public final Object localExtra;

   public AdInfoResolver(String userId, String customData) {
      this.userId = userId;
      this.customData = customData;
      this.localExtra = MapUtils.mapOf(new MapEntry("user_id", userId), new MapEntry("user_custom_data", customData));
   }

   /**
    * Returns the top ad of a ready status if it matches this user. Otherwise it scans the valid
    * caches for matching ads and picks the lowest non-negative source index, or returns null if
    * none match.
    */
   public static ATAdInfo findReadyAd(AdInfoResolver resolver, ATRewardVideoAd ad, ATAdStatusInfo status) {
      // Beyond the user match checked in matches, every ad is accepted.
      Function1 filter = info -> Boolean.TRUE;
      Object best = null;
      if (status != null && status.isReady()) {
         ATAdInfo topAd = status.getATTopAdInfo();
         if (topAd != null) {
            if (!matches(resolver, filter, topAd)) {
               topAd = null;
            }

            if (topAd != null) {
               return topAd;
            }
         }
      }

      List<ATAdInfo> caches = ad.checkValidAdCaches();
      // A null cache list is treated as empty.
      Iterable iterable = (Iterable)(caches == null ? CollectionsKt.emptyList() : caches);
      Sequence wrapper = CollectionsKt.asSequence(iterable);
      Function1 adFilter = info -> matches(resolver, filter, (ATAdInfo)info);
      Sequence sequence = SequencesKt.filter(wrapper, adFilter);
      Iterator iterator = sequence.iterator();
      if (iterator.hasNext()) {
         best = iterator.next();
         if (iterator.hasNext()) {
            // Pick the ad with the lowest non-negative source index.
            ATAdInfo bestInfo = (ATAdInfo)best;
            // Negative indexes count as MAX_VALUE and lose to any valid index, and ties keep the
            // earlier ad. For example, indexes -1, 3, 2 pick the ad with index 2.
            int bestIndex = bestInfo.getAdsourceIndex() >= 0 ? bestInfo.getAdsourceIndex() : Integer.MAX_VALUE;

            do {
               Object candidate = iterator.next();
               ATAdInfo candidateInfo = (ATAdInfo)candidate;
               int index;
               if (candidateInfo.getAdsourceIndex() >= 0) {
                  index = candidateInfo.getAdsourceIndex();
               } else {
                  index = Integer.MAX_VALUE;
               }

               if (bestIndex > index) {
                  best = candidate;
                  bestIndex = index;
               }
            } while(iterator.hasNext());
         }
      }

      return (ATAdInfo)best;
   }

   /**
    * user_id and user_custom_data in the ad's local extra must equal userId and customData, which must
    * be Strings, and the filter must accept the ad.
    */
   public static final boolean matches(AdInfoResolver resolver, Function1 filter, ATAdInfo info) {
      Map localExtra = info.getLocalExtra();
      return Objects.equals(localExtra != null ? localExtra.get("user_id") : null, (String)resolver.userId)
            && Objects.equals(localExtra != null ? localExtra.get("user_custom_data") : null, (String)resolver.customData) && (Boolean)filter.invoke(info);
   }
}
