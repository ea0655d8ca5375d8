/*
 * A predicate over android Pair values for one SplitPairRule, which hands each test to one of two
 * EmbeddingAdapter checks chosen by type.
 */
package unnamed;

import android.util.Pair;

import androidx.window.embedding.EmbeddingAdapter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.extensions.core.util.function.Predicate;

public final class PairFilter implements Predicate {
   /**
    * 0 picks EmbeddingAdapter.a; any other value picks EmbeddingAdapter.h.
    */
   public final byte type;
   public final SplitPairRule rule;

   public PairFilter(SplitPairRule rule, byte type) {
      this.type = type;
      this.rule = rule;
   }

   @Override
   public final boolean test(Object value) {
      byte type = this.type;
      SplitPairRule rule = this.rule;
      // Any value that is not a Pair throws ClassCastException.
      Pair pair = (Pair)value;
      switch (type) {
         case 0:
            return EmbeddingAdapter.a(rule, pair);
         default:
            return EmbeddingAdapter.h(rule, pair);
      }
   }
}
