package DDS;

abstract public class LifespanQosPolicyHelper
{
  private static String  _id = "IDL:DDS/LifespanQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.LifespanQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.LifespanQosPolicy value = new DDS.LifespanQosPolicy ();
    value.duration = DDS.Duration_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.LifespanQosPolicy value)
  {
    DDS.Duration_tHelper.write (ostream, value.duration);
  }

} // class LifespanQosPolicyHelper
