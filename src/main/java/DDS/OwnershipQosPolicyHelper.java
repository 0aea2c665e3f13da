package DDS;

abstract public class OwnershipQosPolicyHelper
{
  private static String  _id = "IDL:DDS/OwnershipQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.OwnershipQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.OwnershipQosPolicy value = new DDS.OwnershipQosPolicy ();
    value.kind = DDS.OwnershipQosPolicyKind.from_int (istream.read_long ());
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.OwnershipQosPolicy value)
  {
    ostream.write_long (value.kind.value ());
  }

} // class OwnershipQosPolicyHelper
