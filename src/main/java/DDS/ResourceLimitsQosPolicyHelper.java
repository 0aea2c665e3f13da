/*
 * Marshals ResourceLimitsQosPolicy as three signed 32-bit longs in field order: max_samples,
 * max_instances, then max_samples_per_instance.
 */
package DDS;

abstract public class ResourceLimitsQosPolicyHelper
{
  private static String  _id = "IDL:DDS/ResourceLimitsQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.ResourceLimitsQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.ResourceLimitsQosPolicy value = new DDS.ResourceLimitsQosPolicy ();
    // read_long is signed, so -1 crosses the wire unchanged. Because all three fields share one
    // type, reordering them would swap limits without any error.
    value.max_samples = istream.read_long ();
    value.max_instances = istream.read_long ();
    value.max_samples_per_instance = istream.read_long ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.ResourceLimitsQosPolicy value)
  {
    ostream.write_long (value.max_samples);
    ostream.write_long (value.max_instances);
    ostream.write_long (value.max_samples_per_instance);
  }

} // class ResourceLimitsQosPolicyHelper
