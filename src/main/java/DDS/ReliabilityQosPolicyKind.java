/*
 * Closed set of two reliability kinds, best effort at ordinal 0 and reliable at 1. from_int maps a
 * wire integer back to the shared instance.
 */
package DDS;

public class ReliabilityQosPolicyKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 2;
  /**
   * Must stay declared before the constants, because their constructors store into it during
   * static initialization.
   */
  private static ReliabilityQosPolicyKind[] __array = new ReliabilityQosPolicyKind [__size];

  public static final int _BEST_EFFORT_RELIABILITY_QOS = 0;
  public static final ReliabilityQosPolicyKind BEST_EFFORT_RELIABILITY_QOS = new ReliabilityQosPolicyKind (_BEST_EFFORT_RELIABILITY_QOS);
  public static final int _RELIABLE_RELIABILITY_QOS = 1;
  public static final ReliabilityQosPolicyKind RELIABLE_RELIABILITY_QOS = new ReliabilityQosPolicyKind (_RELIABLE_RELIABILITY_QOS);

  public int value ()
  {
    return __value;
  }

  public static ReliabilityQosPolicyKind from_int (int value)
  {
    // Checked against __size, so 2 or -1 throw BAD_PARAM instead of an array index error.
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected ReliabilityQosPolicyKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class ReliabilityQosPolicyKind
