package DDS;

abstract public class RequestId_tHelper
{
  private static String  _id = "IDL:DDS/RequestId_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.RequestId_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.RequestId_t value = new DDS.RequestId_t ();
    value.clientId = DDS.Gid_tHelper.read (istream);
    value.requestId = istream.read_ulong ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.RequestId_t value)
  {
    DDS.Gid_tHelper.write (ostream, value.clientId);
    ostream.write_ulong (value.requestId);
  }

} // class RequestId_tHelper
