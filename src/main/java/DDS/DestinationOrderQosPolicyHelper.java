package DDS;

abstract public class DestinationOrderQosPolicyHelper
{
  private static String  _id = "IDL:DDS/DestinationOrderQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.DestinationOrderQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.DestinationOrderQosPolicy value = new DDS.DestinationOrderQosPolicy ();
    value.kind = DDS.DestinationOrderQosPolicyKind.from_int (istream.read_long ());
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.DestinationOrderQosPolicy value)
  {
    ostream.write_long (value.kind.value ());
  }

} // class DestinationOrderQosPolicyHelper
