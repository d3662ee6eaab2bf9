/*
 * Holds four style identifiers as compile-time int constants, inlined at each use.
 */
package unnamed;

public abstract class ResourceIds4 {
  public static final int styleFirst = 2131886753;

  public static final int styleSecond = 2131886754;

  public static final int styleThird = 2131886756;

  public static final int styleFourth = 2131886755;

}
