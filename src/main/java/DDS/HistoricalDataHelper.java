/*
 * Marshals a durability server's historical data reply to and from a CORBA stream. read decodes
 * the nested parts through the other helpers in the fixed order version, server id, request ids,
 * content, extensions. write emits the same order, with each sequence as a signed 32-bit count
 * followed by its elements.
 */
package DDS;

abstract public class HistoricalDataHelper
{
  private static String  _id = "IDL:DDS/HistoricalData:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.HistoricalData read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.HistoricalData value = new DDS.HistoricalData ();
    value.version = DDS.DurabilityVersion_tHelper.read (istream);
    value.serverId = DDS.Gid_tHelper.read (istream);
    {
      // Elements go into a list that grows as they are read, not into an array sized by the count,
      // so a large claimed count allocates only as elements actually decode; a count of 0 yields
      // an empty array, never null.
      int _len0 = readLength (istream);
      java.util.ArrayList<DDS.RequestId_t> _l0 = new java.util.ArrayList<DDS.RequestId_t> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (DDS.RequestId_tHelper.read (istream));
      value.requestIds = _l0.toArray (new DDS.RequestId_t[0]);
    }
    value.content = DDS.HistoricalDataContent_tHelper.read (istream);
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<DDS.NameValue_t> _l0 = new java.util.ArrayList<DDS.NameValue_t> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (DDS.NameValue_tHelper.read (istream));
      value.extensions = _l0.toArray (new DDS.NameValue_t[0]);
    }
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.HistoricalData value)
  {
    DDS.DurabilityVersion_tHelper.write (ostream, value.version);
    DDS.Gid_tHelper.write (ostream, value.serverId);
    // A null requestIds or extensions array throws NullPointerException here, after the earlier
    // fields are already in the stream.
    ostream.write_long (value.requestIds.length);
    for (int _i0 = 0;_i0 < value.requestIds.length; ++_i0)
      DDS.RequestId_tHelper.write (ostream, value.requestIds[_i0]);
    DDS.HistoricalDataContent_tHelper.write (ostream, value.content);
    ostream.write_long (value.extensions.length);
    for (int _i0 = 0;_i0 < value.extensions.length; ++_i0)
      DDS.NameValue_tHelper.write (ostream, value.extensions[_i0]);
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

} // class HistoricalDataHelper
