/*
 * Marshals a historical data request to and from a CORBA stream by walking its fields in one fixed
 * order and handing nested types to their helpers. Strings use the stream's own string encoding.
 * Each string or struct sequence is a signed 32-bit count followed by that many elements, and
 * readLength rejects a negative count before anything is allocated. read and write must stay in
 * step field by field: adding, removing or reordering a field in one without the other shifts
 * every later field on the wire.
 */
package DDS;

abstract public class HistoricalDataRequestHelper
{
  private static String  _id = "IDL:DDS/HistoricalDataRequest:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.HistoricalDataRequest read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.HistoricalDataRequest value = new DDS.HistoricalDataRequest ();
    value.version = DDS.DurabilityVersion_tHelper.read (istream);
    value.requestId = DDS.RequestId_tHelper.read (istream);
    value.topic = istream.read_string ();
    {
      // Collected in a list grown per element, so memory follows the strings actually decoded
      // rather than the claimed count; a zero count gives an empty array.
      int _len0 = readLength (istream);
      java.util.ArrayList<String> _l0 = new java.util.ArrayList<String> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (istream.read_string ());
      value.partitions = _l0.toArray (new String[0]);
    }
    value.serializationFormat = istream.read_ushort ();
    value.dataReaderQos = DDS.DataReaderQosHelper.read (istream);
    // Start time is read before end time; swapping these lines, or the matching writes, silently
    // exchanges the two bounds.
    value.startTime = DDS.Time_tHelper.read (istream);
    value.endTime = DDS.Time_tHelper.read (istream);
    value.sqlFilter = istream.read_string ();
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<String> _l0 = new java.util.ArrayList<String> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (istream.read_string ());
      value.sqlFilterParams = _l0.toArray (new String[0]);
    }
    // The three sample and instance limits are taken as signed values with no range check here.
    value.maxSamples = istream.read_long ();
    value.maxInstances = istream.read_long ();
    value.maxSamplesPerInstance = istream.read_long ();
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<String> _l0 = new java.util.ArrayList<String> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (istream.read_string ());
      value.alignmentPartition = _l0.toArray (new String[0]);
    }
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<DDS.Gid_t> _l0 = new java.util.ArrayList<DDS.Gid_t> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (DDS.Gid_tHelper.read (istream));
      value.serverIds = _l0.toArray (new DDS.Gid_t[0]);
    }
    // The timeout arrives as seconds then nanoseconds through the duration helper.
    value.timeout = DDS.Duration_tHelper.read (istream);
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<DDS.NameValue_t> _l0 = new java.util.ArrayList<DDS.NameValue_t> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (DDS.NameValue_tHelper.read (istream));
      value.extensions = _l0.toArray (new DDS.NameValue_t[0]);
    }
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.HistoricalDataRequest value)
  {
    DDS.DurabilityVersion_tHelper.write (ostream, value.version);
    DDS.RequestId_tHelper.write (ostream, value.requestId);
    ostream.write_string (value.topic);
    // Each count is the Java array length; a null array throws NullPointerException, leaving the
    // fields before it already written.
    ostream.write_long (value.partitions.length);
    for (int _i0 = 0;_i0 < value.partitions.length; ++_i0)
      ostream.write_string (value.partitions[_i0]);
    // Written as an unsigned short to match the read, so it takes two bytes on the wire.
    ostream.write_ushort (value.serializationFormat);
    DDS.DataReaderQosHelper.write (ostream, value.dataReaderQos);
    DDS.Time_tHelper.write (ostream, value.startTime);
    DDS.Time_tHelper.write (ostream, value.endTime);
    ostream.write_string (value.sqlFilter);
    ostream.write_long (value.sqlFilterParams.length);
    for (int _i0 = 0;_i0 < value.sqlFilterParams.length; ++_i0)
      ostream.write_string (value.sqlFilterParams[_i0]);
    ostream.write_long (value.maxSamples);
    ostream.write_long (value.maxInstances);
    ostream.write_long (value.maxSamplesPerInstance);
    ostream.write_long (value.alignmentPartition.length);
    for (int _i0 = 0;_i0 < value.alignmentPartition.length; ++_i0)
      ostream.write_string (value.alignmentPartition[_i0]);
    ostream.write_long (value.serverIds.length);
    for (int _i0 = 0;_i0 < value.serverIds.length; ++_i0)
      DDS.Gid_tHelper.write (ostream, value.serverIds[_i0]);
    DDS.Duration_tHelper.write (ostream, value.timeout);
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

} // class HistoricalDataRequestHelper
