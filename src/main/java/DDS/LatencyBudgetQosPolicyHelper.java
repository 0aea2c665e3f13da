package DDS;

abstract public class LatencyBudgetQosPolicyHelper
{
  private static String  _id = "IDL:DDS/LatencyBudgetQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.LatencyBudgetQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.LatencyBudgetQosPolicy value = new DDS.LatencyBudgetQosPolicy ();
    value.duration = DDS.Duration_tHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.LatencyBudgetQosPolicy value)
  {
    DDS.Duration_tHelper.write (ostream, value.duration);
  }

} // class LatencyBudgetQosPolicyHelper
