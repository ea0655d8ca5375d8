package unnamed;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.rewardvideo.api.ATRewardVideoAd;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Holds three values. The String constructor stores a user id, custom data, and a map of both
 * under user_id and user_custom_data. The Method constructor stores three methods.
 */
public final class AdInfoResolver {
   public final Object first;
   public final Object second;
   public final Object third;

   public AdInfoResolver(String userId, String customData) {
      this.first = userId;
      this.second = customData;
      this.third = MapUtils.of(new KeyValue("user_id", userId), new KeyValue("user_custom_data", customData));
   }

   /**
    * Returns the top ad of a ready status if it matches this user. Otherwise it scans the valid
    * caches for matching ads and picks the lowest non-negative source index, or returns null if
    * none match.
    */
   public static ATAdInfo findReadyAd(AdInfoResolver resolver, ATRewardVideoAd ad, ATAdStatusInfo status) {
      TransformConfig filter = new TransformConfig((byte)6);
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
      Iterable iterable = (Iterable)(caches == null ? EmptyList.INSTANCE : caches);
      IterableWrapper wrapper = new IterableWrapper(iterable, (byte)1);
      AdFilter adFilter = new AdFilter(resolver, filter);
      FilteredSequence sequence = new FilteredSequence(wrapper, true, adFilter);
      FilteringIterator iterator = new FilteringIterator(sequence);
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
    * user_id and user_custom_data in the ad's local extra must equal first and second, which must
    * be Strings, and the filter must accept the ad.
    */
   public static final boolean matches(AdInfoResolver resolver, Function1 filter, ATAdInfo info) {
      Map localExtra = info.getLocalExtra();
      return ObjectUtils.equal(localExtra != null ? localExtra.get("user_id") : null, (String)resolver.first)
            && ObjectUtils.equal(localExtra.get("user_custom_data"), (String)resolver.second) && (Boolean)filter.invoke(info);
   }

   public AdInfoResolver(Method first, Method second, Method third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }
}
