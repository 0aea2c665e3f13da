package DDS;

abstract public class DurabilityQosPolicyHelper
{
  private static String  _id = "IDL:DDS/DurabilityQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.DurabilityQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.DurabilityQosPolicy value = new DDS.DurabilityQosPolicy ();
    value.kind = DDS.DurabilityQosPolicyKind.from_int (istream.read_long ());
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.DurabilityQosPolicy value)
  {
    ostream.write_long (value.kind.value ());
  }

} // class DurabilityQosPolicyHelper
