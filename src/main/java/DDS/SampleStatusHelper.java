package DDS;

abstract public class SampleStatusHelper
{
  private static String  _id = "IDL:DDS/SampleStatus:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.SampleStatus read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.SampleStatus value = new DDS.SampleStatus ();
    value.sampleCount = istream.read_ulong ();
    value.completeness = istream.read_ushort ();
    value.errorCode = istream.read_ulong ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.SampleStatus value)
  {
    ostream.write_ulong (value.sampleCount);
    ostream.write_ushort (value.completeness);
    ostream.write_ulong (value.errorCode);
  }

} // class SampleStatusHelper
