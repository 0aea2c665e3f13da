/*
 * Marshals PresentationQosPolicy as one 32-bit long for the access scope, followed by two
 * booleans: coherent, then ordered.
 */
package DDS;

abstract public class PresentationQosPolicyHelper
{
  private static String  _id = "IDL:DDS/PresentationQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.PresentationQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.PresentationQosPolicy value = new DDS.PresentationQosPolicy ();
    // An ordinal outside 0 to 2, such as 3, makes from_int throw BAD_PARAM, and read stops before
    // either flag.
    value.access_scope = DDS.PresentationQosPolicyAccessScopeKind.from_int (istream.read_long ());
    value.coherent_access = istream.read_boolean ();
    value.ordered_access = istream.read_boolean ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.PresentationQosPolicy value)
  {
    // access_scope must be non-null, because value() is called on it.
    ostream.write_long (value.access_scope.value ());
    ostream.write_boolean (value.coherent_access);
    ostream.write_boolean (value.ordered_access);
  }

} // class PresentationQosPolicyHelper
