package DDS;

abstract public class TimeBasedFilterQosPolicyHelper
{
  private static String  _id = "IDL:DDS/TimeBasedFilterQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.TimeBasedFilterQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.TimeBasedFilterQosPolicy value = new DDS.TimeBasedFilterQosPolicy ();
    value.minimum_separation = DDS.Duration_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.TimeBasedFilterQosPolicy value)
  {
    DDS.Duration_tHelper.write (ostream, value.minimum_separation);
  }

} // class TimeBasedFilterQosPolicyHelper
