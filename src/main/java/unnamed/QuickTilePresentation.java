/*
 * Immutable value that pairs a TileState phase with an int description and is compared by both
 * fields.
 */
package unnamed;

public final class QuickTilePresentation {
   public final TileState phase;
   public final int description;

   public QuickTilePresentation(TileState phase, int description) {
      this.phase = phase;
      this.description = description;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof QuickTilePresentation)) {
            return false;
         }

         QuickTilePresentation presentation = (QuickTilePresentation)other;
         // Both fields must match, and phase is compared with != rather than equals.
         if (this.phase != presentation.phase || this.description != presentation.description) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Computes phase hash times 31 plus the description hash. A null phase throws here.
      return this.phase.hashCode() * 31 + Integer.hashCode(this.description);
   }

   @Override
   public final String toString() {
      return "QuickTilePresentation(phase=" + this.phase + ", description=" + this.description + ')';
   }
}
