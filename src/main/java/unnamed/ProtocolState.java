/*
 * Holds four fields starting at flags 0, count 0, limit 1 and offset 0, plus mode constants.
 * Because the getters are private, subclasses and package code use the protected fields directly.
 */
package unnamed;

public class ProtocolState {

  static final int MODE_NONE = 0;
  static final int MODE_READ = 1;
  static final int MODE_WRITE = 2;
  static final int MODE_ALL = 5;

  private int getFlags() {
    return flags;
  }

  private int getCount() {
    return count;
  }

  private int getLimit() {
    return limit;
  }

  private int getOffset() {
    return offset;
  }

  protected short flags = 0;
  protected int count = 0;
  protected int limit = 1;
  protected int offset = 0;
}
