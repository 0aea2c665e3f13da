/*
 * Maps the three invalid-sample-visibility kinds to and from wire integers 0, 1 and 2: each
 * constant's constructor stores it in a static table at its own index, and from_int returns that
 * shared instance.
 */
package DDS;

public class InvalidSampleVisibilityQosPolicyKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 3;
  /**
   * Sized by __size and declared before the constants, which fill it during class initialization.
   */
  private static InvalidSampleVisibilityQosPolicyKind[] __array = new InvalidSampleVisibilityQosPolicyKind [__size];

  public static final int _NO_INVALID_SAMPLES = 0;
  public static final InvalidSampleVisibilityQosPolicyKind NO_INVALID_SAMPLES = new InvalidSampleVisibilityQosPolicyKind (_NO_INVALID_SAMPLES);
  public static final int _MINIMUM_INVALID_SAMPLES = 1;
  public static final InvalidSampleVisibilityQosPolicyKind MINIMUM_INVALID_SAMPLES = new InvalidSampleVisibilityQosPolicyKind (_MINIMUM_INVALID_SAMPLES);
  public static final int _ALL_INVALID_SAMPLES = 2;
  public static final InvalidSampleVisibilityQosPolicyKind ALL_INVALID_SAMPLES = new InvalidSampleVisibilityQosPolicyKind (_ALL_INVALID_SAMPLES);

  public int value ()
  {
    return __value;
  }

  public static InvalidSampleVisibilityQosPolicyKind from_int (int value)
  {
    // For example 2 yields ALL_INVALID_SAMPLES, while 3 throws BAD_PARAM.
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected InvalidSampleVisibilityQosPolicyKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class InvalidSampleVisibilityQosPolicyKind
