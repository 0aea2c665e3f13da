package DDS;

abstract public class Time_tHelper
{
  private static String  _id = "IDL:DDS/Time_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.Time_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.Time_t value = new DDS.Time_t ();
    value.sec = istream.read_long ();
    value.nanosec = istream.read_ulong ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.Time_t value)
  {
    ostream.write_long (value.sec);
    ostream.write_ulong (value.nanosec);
  }

} // class Time_tHelper
