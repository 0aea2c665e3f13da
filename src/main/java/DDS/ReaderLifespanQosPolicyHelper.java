package DDS;

abstract public class ReaderLifespanQosPolicyHelper
{
  private static String  _id = "IDL:DDS/ReaderLifespanQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.ReaderLifespanQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.ReaderLifespanQosPolicy value = new DDS.ReaderLifespanQosPolicy ();
    value.use_lifespan = istream.read_boolean ();
    value.duration = DDS.Duration_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.ReaderLifespanQosPolicy value)
  {
    ostream.write_boolean (value.use_lifespan);
    DDS.Duration_tHelper.write (ostream, value.duration);
  }

} // class ReaderLifespanQosPolicyHelper
