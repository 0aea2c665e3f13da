package DDS;

abstract public class DataMessageHelper
{
  private static String  _id = "IDL:DDS/DataMessage:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.DataMessage read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.DataMessage value = new DDS.DataMessage ();
    value.writerId = new byte[16];
    istream.read_octet_array (value.writerId, 0, 16);
    value.sourceTimestamp = DDS.Time_tHelper.read (istream);
    value.sequenceNumber = istream.read_ulong ();
    value.qos = DDS.QosPoliciesHelper.read (istream);
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<String> _list0 = new java.util.ArrayList<String> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _list0.add (istream.read_string ());
      value.partitions = _list0.toArray (new String[0]);
    }
    value.kind = istream.read_ushort ();
    value.keyHash = new byte[16];
    istream.read_octet_array (value.keyHash, 0, 16);
    value.serializationFormat = istream.read_ushort ();
    value.payload = readOctets (istream, readLength (istream));
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.DataMessage value)
  {
    if (value.writerId.length != (16))
      throw new org.omg.CORBA.MARSHAL (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    ostream.write_octet_array (value.writerId, 0, 16);
    DDS.Time_tHelper.write (ostream, value.sourceTimestamp);
    ostream.write_ulong (value.sequenceNumber);
    DDS.QosPoliciesHelper.write (ostream, value.qos);
    ostream.write_long (value.partitions.length);
    for (int _i0 = 0;_i0 < value.partitions.length; ++_i0)
      ostream.write_string (value.partitions[_i0]);
    ostream.write_ushort (value.kind);
    if (value.keyHash.length != (16))
      throw new org.omg.CORBA.MARSHAL (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    ostream.write_octet_array (value.keyHash, 0, 16);
    ostream.write_ushort (value.serializationFormat);
    ostream.write_long (value.payload.length);
    ostream.write_octet_array (value.payload, 0, value.payload.length);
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

} // class DataMessageHelper
