package DDS;

abstract public class DurabilityVersion_tHelper
{
  private static String  _id = "IDL:DDS/DurabilityVersion_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.DurabilityVersion_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.DurabilityVersion_t value = new DDS.DurabilityVersion_t ();
    value.major = istream.read_ushort ();
    value.minor = istream.read_ushort ();
    value.vendorId = DDS.VendorId_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.DurabilityVersion_t value)
  {
    ostream.write_ushort (value.major);
    ostream.write_ushort (value.minor);
    DDS.VendorId_tHelper.write (ostream, value.vendorId);
  }

} // class DurabilityVersion_tHelper
