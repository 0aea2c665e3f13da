/*
 * Maps history kinds to and from wire integers: the constructor files each constant in a static
 * table at its index, and from_int returns the shared instance or throws BAD_PARAM outside 0 to 1.
 */
package DDS;

public class HistoryQosPolicyKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 2;
  /**
   * Must come before the constants, whose constructors write into it.
   */
  private static HistoryQosPolicyKind[] __array = new HistoryQosPolicyKind [__size];

  public static final int _KEEP_LAST_HISTORY_QOS = 0;
  public static final HistoryQosPolicyKind KEEP_LAST_HISTORY_QOS = new HistoryQosPolicyKind (_KEEP_LAST_HISTORY_QOS);
  public static final int _KEEP_ALL_HISTORY_QOS = 1;
  public static final HistoryQosPolicyKind KEEP_ALL_HISTORY_QOS = new HistoryQosPolicyKind (_KEEP_ALL_HISTORY_QOS);

  public int value ()
  {
    return __value;
  }

  public static HistoryQosPolicyKind from_int (int value)
  {
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected HistoryQosPolicyKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class HistoryQosPolicyKind
