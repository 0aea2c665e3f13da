/*
 * Closed set of three access-scope constants, each bound to an ordinal from 0 to 2. The
 * constructor records every instance in a shared table, so from_int can map a wire integer back to
 * the same object.
 */
package DDS;

public class PresentationQosPolicyAccessScopeKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 3;
  /**
   * Declared above the constants so the table exists when their initializers run; moving it below
   * them would leave it null during their construction.
   */
  private static PresentationQosPolicyAccessScopeKind[] __array = new PresentationQosPolicyAccessScopeKind [__size];

  public static final int _INSTANCE_PRESENTATION_QOS = 0;
  public static final PresentationQosPolicyAccessScopeKind INSTANCE_PRESENTATION_QOS = new PresentationQosPolicyAccessScopeKind (_INSTANCE_PRESENTATION_QOS);
  public static final int _TOPIC_PRESENTATION_QOS = 1;
  public static final PresentationQosPolicyAccessScopeKind TOPIC_PRESENTATION_QOS = new PresentationQosPolicyAccessScopeKind (_TOPIC_PRESENTATION_QOS);
  public static final int _GROUP_PRESENTATION_QOS = 2;
  public static final PresentationQosPolicyAccessScopeKind GROUP_PRESENTATION_QOS = new PresentationQosPolicyAccessScopeKind (_GROUP_PRESENTATION_QOS);

  public int value ()
  {
    return __value;
  }

  public static PresentationQosPolicyAccessScopeKind from_int (int value)
  {
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected PresentationQosPolicyAccessScopeKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
} // class PresentationQosPolicyAccessScopeKind
