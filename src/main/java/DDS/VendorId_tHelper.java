package DDS;

abstract public class VendorId_tHelper
{
  private static String  _id = "IDL:DDS/VendorId_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.VendorId_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.VendorId_t value = new DDS.VendorId_t ();
    value.vendorId = new byte[2];
    istream.read_octet_array (value.vendorId, 0, 2);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.VendorId_t value)
  {
    if (value.vendorId.length != (2))
      throw new org.omg.CORBA.MARSHAL (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    ostream.write_octet_array (value.vendorId, 0, 2);
  }

} // class VendorId_tHelper
