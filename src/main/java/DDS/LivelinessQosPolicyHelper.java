package DDS;

abstract public class LivelinessQosPolicyHelper
{
  private static String  _id = "IDL:DDS/LivelinessQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.LivelinessQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.LivelinessQosPolicy value = new DDS.LivelinessQosPolicy ();
    value.kind = DDS.LivelinessQosPolicyKind.from_int (istream.read_long ());
    value.lease_duration = DDS.Duration_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.LivelinessQosPolicy value)
  {
    ostream.write_long (value.kind.value ());
    DDS.Duration_tHelper.write (ostream, value.lease_duration);
  }

} // class LivelinessQosPolicyHelper
