/*
 * Maps the shared and exclusive ownership kinds to and from wire integers 0 and 1 through a static
 * table that each constant's constructor fills at its own index; from_int returns the stored
 * instance.
 */
package DDS;

public class OwnershipQosPolicyKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 2;
  private static OwnershipQosPolicyKind[] __array = new OwnershipQosPolicyKind [__size];

  public static final int _SHARED_OWNERSHIP_QOS = 0;
  public static final OwnershipQosPolicyKind SHARED_OWNERSHIP_QOS = new OwnershipQosPolicyKind (_SHARED_OWNERSHIP_QOS);
  public static final int _EXCLUSIVE_OWNERSHIP_QOS = 1;
  public static final OwnershipQosPolicyKind EXCLUSIVE_OWNERSHIP_QOS = new OwnershipQosPolicyKind (_EXCLUSIVE_OWNERSHIP_QOS);

  public int value ()
  {
    return __value;
  }

  public static OwnershipQosPolicyKind from_int (int value)
  {
    // Any value outside 0 to 1, such as 2, throws BAD_PARAM instead of indexing the table.
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected OwnershipQosPolicyKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class OwnershipQosPolicyKind
