package DDS;

abstract public class NameValue_tHelper
{
  private static String  _id = "IDL:DDS/NameValue_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.NameValue_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.NameValue_t value = new DDS.NameValue_t ();
    value.name = istream.read_string ();
    value.value = readOctets (istream, readLength (istream));
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.NameValue_t value)
  {
    ostream.write_string (value.name);
    ostream.write_long (value.value.length);
    ostream.write_octet_array (value.value, 0, value.value.length);
  }

  /**
   * Sequence counts are signed 32-bit values, so a count of 2^31 or more shows up as negative and
   * is rejected with MARSHAL.
   */
  private static int readLength (org.omg.CORBA.portable.InputStream istream)
  {
    int length = istream.read_long ();
    if (length < 0)
      throw new org.omg.CORBA.MARSHAL (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    return length;
  }

  /**
   * The array starts at no more than 8192 bytes and doubles up to length, so a huge claimed length
   * grows the array only while data actually arrives.
   */
  private static byte[] readOctets (org.omg.CORBA.portable.InputStream istream, int length)
  {
    byte[] data = new byte[Math.min (length, 8192)];
    int read = 0;
    while (read < length)
    {
      if (read == data.length)
        data = java.util.Arrays.copyOf (data, (int) Math.min ((long) length, (long) data.length * 2));
      int n = data.length - read;
      istream.read_octet_array (data, read, n);
      read += n;
    }
    return data;
  }

} // class NameValue_tHelper
