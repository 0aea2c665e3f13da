/*
 * Maps destination-order kinds to and from their wire integers: each constant's constructor stores
 * it in a static table at its own index, and from_int returns that shared instance.
 */
package DDS;

public class DestinationOrderQosPolicyKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 2;
  /**
   * Declared above the constants, so the table exists before their constructors write into it.
   */
  private static DestinationOrderQosPolicyKind[] __array = new DestinationOrderQosPolicyKind [__size];

  public static final int _BY_RECEPTION_TIMESTAMP_DESTINATIONORDER_QOS = 0;
  public static final DestinationOrderQosPolicyKind BY_RECEPTION_TIMESTAMP_DESTINATIONORDER_QOS = new DestinationOrderQosPolicyKind (_BY_RECEPTION_TIMESTAMP_DESTINATIONORDER_QOS);
  public static final int _BY_SOURCE_TIMESTAMP_DESTINATIONORDER_QOS = 1;
  public static final DestinationOrderQosPolicyKind BY_SOURCE_TIMESTAMP_DESTINATIONORDER_QOS = new DestinationOrderQosPolicyKind (_BY_SOURCE_TIMESTAMP_DESTINATIONORDER_QOS);

  public int value ()
  {
    return __value;
  }

  public static DestinationOrderQosPolicyKind from_int (int value)
  {
    // For example 1 yields the source-timestamp constant, while 2 or -1 throw BAD_PARAM.
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected DestinationOrderQosPolicyKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class DestinationOrderQosPolicyKind
