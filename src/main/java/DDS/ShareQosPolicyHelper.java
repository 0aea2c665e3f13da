package DDS;

abstract public class ShareQosPolicyHelper
{
  private static String  _id = "IDL:DDS/ShareQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.ShareQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.ShareQosPolicy value = new DDS.ShareQosPolicy ();
    value.name = istream.read_string ();
    value.enable = istream.read_boolean ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.ShareQosPolicy value)
  {
    ostream.write_string (value.name);
    ostream.write_boolean (value.enable);
  }

} // class ShareQosPolicyHelper
