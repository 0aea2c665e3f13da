package DDS;

abstract public class DeadlineQosPolicyHelper
{
  private static String  _id = "IDL:DDS/DeadlineQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.DeadlineQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.DeadlineQosPolicy value = new DDS.DeadlineQosPolicy ();
    value.period = DDS.Duration_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.DeadlineQosPolicy value)
  {
    DDS.Duration_tHelper.write (ostream, value.period);
  }

} // class DeadlineQosPolicyHelper
