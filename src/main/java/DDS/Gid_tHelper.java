package DDS;

abstract public class Gid_tHelper
{
  private static String  _id = "IDL:DDS/Gid_t:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.Gid_t read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.Gid_t value = new DDS.Gid_t ();
    value.prefix = istream.read_longlong ();
    value.suffix = istream.read_longlong ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.Gid_t value)
  {
    ostream.write_longlong (value.prefix);
    ostream.write_longlong (value.suffix);
  }

} // class Gid_tHelper
