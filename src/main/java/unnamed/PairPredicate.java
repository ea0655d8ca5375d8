/*
 * Window-embedding Predicate that tests an android.util.Pair against the stored SplitPairRule
 * through one of two EmbeddingAdapter methods: a when kind is 0, h otherwise. A value that is not
 * a Pair throws ClassCastException.
 */
package unnamed;

import android.util.Pair;

import androidx.window.embedding.EmbeddingAdapter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.extensions.core.util.function.Predicate;

public final class PairPredicate implements Predicate {
   public final byte kind;
   public final SplitPairRule rule;

   public PairPredicate(SplitPairRule rule, byte kind) {
      this.kind = kind;
      this.rule = rule;
   }

   @Override
   public final boolean test(Object value) {
      Pair pair = (Pair)value;
      boolean matches;
      if (this.kind != 0) {
         matches = EmbeddingAdapter.h(this.rule, pair);
      } else {
         matches = EmbeddingAdapter.a(this.rule, pair);
      }

      return matches;
   }
}
