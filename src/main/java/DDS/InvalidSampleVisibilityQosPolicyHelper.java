package DDS;

abstract public class InvalidSampleVisibilityQosPolicyHelper
{
  private static String  _id = "IDL:DDS/InvalidSampleVisibilityQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.InvalidSampleVisibilityQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.InvalidSampleVisibilityQosPolicy value = new DDS.InvalidSampleVisibilityQosPolicy ();
    value.kind = DDS.InvalidSampleVisibilityQosPolicyKind.from_int (istream.read_long ());
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.InvalidSampleVisibilityQosPolicy value)
  {
    ostream.write_long (value.kind.value ());
  }

} // class InvalidSampleVisibilityQosPolicyHelper
