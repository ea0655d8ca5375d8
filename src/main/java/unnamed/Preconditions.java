/*
 * Builds exception messages by appending the arguments to a StringBuilder and throws
 * IllegalArgumentException, IllegalStateException, IndexOutOfBoundsException, RuntimeException or
 * FileNotFoundException. Every helper is declared void, so compiled callers still need their own
 * return after a call, as in the dummy null returns that follow such calls elsewhere.
 */
package unnamed;

import java.io.FileNotFoundException;

/**
 * Holds throw helpers that build a message and always throw, so a call to one never returns
 * normally.
 */
public final class Preconditions {

   /**
    * Example: start 5 and end 3 give "Start (5) is more than end (3)".
    */
   public static void throwStartAfterEnd(int start, int end) {
      StringBuilder builder = new StringBuilder("Start (");
      builder.append(start);
      builder.append(") is more than end (");
      builder.append(end);
      builder.append(")");
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   /**
    * Example: start 2, end 9 and size 4 give "Start (2) and end (9) must be in 0..4"; the range
    * check itself is done by the caller.
    */
   public static void throwRangeOutOfBounds(int start, int end, int size) {
      StringBuilder builder = new StringBuilder("Start (");
      builder.append(start);
      builder.append(") and end (");
      builder.append(end);
      builder.append(") must be in 0..");
      builder.append(size);
      String message = builder.toString();
      throw new IndexOutOfBoundsException(message);
   }

   /**
    * The number follows the prefix: prefix "code " and 7 give "code 7".
    */
   public static void throwIllegalStateWithNumber(int number, String prefix) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(number);
      String message = builder.toString();
      throw new IllegalStateException(message);
   }

   /**
    * The message is value.toString(), so a null value throws NullPointerException instead.
    */
   public static void throwIllegalArgument(Object value) {
      throw new IllegalArgumentException(value.toString());
   }

   /**
    * The two values are joined with no separator, and null appends as "null".
    */
   public static void throwRuntimeConcat(Object first, Object second) {
      StringBuilder builder = new StringBuilder("");
      builder.append(first);
      builder.append(second);
      String message = builder.toString();
      throw new RuntimeException(message);
   }

   /**
    * Appends value after prefix; a null value appears as "null".
    */
   public static void throwIllegalState(Object value, String prefix) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(value);
      String message = builder.toString();
      throw new IllegalStateException(message);
   }

   /**
    * Appends prefix, then number, then value, which differs from the parameter order: value "x",
    * prefix "n=" and 3 give "n=3x".
    */
   public static void throwIllegalArgumentWithNumber(Object value, String prefix, int number) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(number);
      builder.append(value);
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   /**
    * The prefix comes first even though it is the middle parameter: first "a", prefix "p:" and
    * second "b" give "p:ab".
    */
   public static void throwIllegalArgumentPair(Object first, String prefix, Object second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(second);
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   /**
    * The cause is kept on the RuntimeException so its stack trace stays attached.
    */
   public static void throwRuntimeWithCause(Object value, String prefix, Throwable cause) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(value);
      String message = builder.toString();
      throw new RuntimeException(message, cause);
   }

   public static void throwRuntime(String message) {
      throw new RuntimeException(message);
   }

   /**
    * Parts are joined in parameter order with no separators: "i", 1, "..", 4 give "i1..4".
    */
   public static void throwIllegalArgumentNumbers(String prefix, int first, Object middle, int second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(middle);
      builder.append(second);
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   /**
    * Same as the numbers form, with suffix appended last.
    */
   public static void throwIndexOutOfBoundsDetailed(String prefix, int first, Object middle, int second, Object suffix) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(middle);
      builder.append(second);
      builder.append(suffix);
      String message = builder.toString();
      throw new IndexOutOfBoundsException(message);
   }

   public static void throwIllegalStateDetailed(String prefix, Object first, Object second, Object third, Object fourth) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(second);
      builder.append(third);
      builder.append(fourth);
      String message = builder.toString();
      throw new IllegalStateException(message);
   }

   /**
    * Completes a message the caller has already started in builder by appending the index, and
    * leaves that builder modified.
    */
   public static void throwIndexOutOfBounds(StringBuilder builder, int index) {
      builder.append(index);
      String message = builder.toString();
      throw new IndexOutOfBoundsException(message);
   }

   /**
    * Builds its message the same way as throwRuntimeConcat.
    */
   public static void throwRuntimeJoined(Object first, Object second) {
      StringBuilder builder = new StringBuilder("");
      builder.append(first);
      builder.append(second);
      String message = builder.toString();
      throw new RuntimeException(message);
   }

   /**
    * Declares the checked FileNotFoundException, so callers must catch or declare it.
    */
   public static void throwFileNotFound(Object value, String prefix) throws FileNotFoundException {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(value);
      String message = builder.toString();
      throw new FileNotFoundException(message);
   }

   /**
    * Example: value 5, prefix "Bad value " and key "size" give: Bad value 5 for key "size".
    */
   public static void throwInvalidValueForKey(Object value, String prefix, Object key) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(value);
      builder.append(" for key \"");
      builder.append(key);
      builder.append('"');
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   public static void throwIllegalStateMessage(String message) {
      throw new IllegalStateException(message);
   }

   public static void throwIndexOutOfBoundsNumbers(String prefix, int first, Object middle, int second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(middle);
      builder.append(second);
      String message = builder.toString();
      throw new IndexOutOfBoundsException(message);
   }

   public static void throwIllegalArgumentDetailed(String prefix, Object first, Object second, Object third, Object fourth) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(second);
      builder.append(third);
      builder.append(fourth);
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   /**
    * Prefix first, then first and second, as in throwIllegalArgumentPair.
    */
   public static void throwIllegalStatePair(Object first, String prefix, Object second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(second);
      String message = builder.toString();
      throw new IllegalStateException(message);
   }

   /**
    * Joined in parameter order like throwIllegalArgumentNumbers.
    */
   public static void throwIllegalArgumentRange(String prefix, int first, Object middle, int second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(middle);
      builder.append(second);
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }

   /**
    * Same message as throwIllegalStatePair.
    */
   public static void throwIllegalStateJoined(Object first, String prefix, Object second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(second);
      String message = builder.toString();
      throw new IllegalStateException(message);
   }

   /**
    * Same message as throwIllegalArgumentPair.
    */
   public static void throwIllegalArgumentJoined(Object first, String prefix, Object second) {
      StringBuilder builder = new StringBuilder(prefix);
      builder.append(first);
      builder.append(second);
      String message = builder.toString();
      throw new IllegalArgumentException(message);
   }
}
