/*
 * Maps the three liveliness kinds to and from wire integers: each constant's constructor stores it
 * in a static table at its own index, and from_int returns that shared instance, so a decoded kind
 * is the same object as its constant.
 */
package DDS;

public class LivelinessQosPolicyKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 3;
  /**
   * Declared before the constants so it exists when their constructors register into it.
   */
  private static LivelinessQosPolicyKind[] __array = new LivelinessQosPolicyKind [__size];

  public static final int _AUTOMATIC_LIVELINESS_QOS = 0;
  public static final LivelinessQosPolicyKind AUTOMATIC_LIVELINESS_QOS = new LivelinessQosPolicyKind (_AUTOMATIC_LIVELINESS_QOS);
  public static final int _MANUAL_BY_PARTICIPANT_LIVELINESS_QOS = 1;
  public static final LivelinessQosPolicyKind MANUAL_BY_PARTICIPANT_LIVELINESS_QOS = new LivelinessQosPolicyKind (_MANUAL_BY_PARTICIPANT_LIVELINESS_QOS);
  public static final int _MANUAL_BY_TOPIC_LIVELINESS_QOS = 2;
  public static final LivelinessQosPolicyKind MANUAL_BY_TOPIC_LIVELINESS_QOS = new LivelinessQosPolicyKind (_MANUAL_BY_TOPIC_LIVELINESS_QOS);

  public int value ()
  {
    return __value;
  }

  public static LivelinessQosPolicyKind from_int (int value)
  {
    // Example: 1 gives the manual-by-participant constant; -1 or 3 throw BAD_PARAM.
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected LivelinessQosPolicyKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class LivelinessQosPolicyKind
