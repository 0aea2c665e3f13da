/*
 * Marshals ReaderDataLifecycleQosPolicy as two Duration_t values, two booleans and the nested
 * visibility policy, each handled through its own helper in one fixed order.
 */
package DDS;

abstract public class ReaderDataLifecycleQosPolicyHelper
{
  private static String  _id = "IDL:DDS/ReaderDataLifecycleQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.ReaderDataLifecycleQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.ReaderDataLifecycleQosPolicy value = new DDS.ReaderDataLifecycleQosPolicy ();
    // The nowriter delay comes before the disposed delay. Both have the same layout, so swapping
    // them on one side only would exchange the two delays silently rather than fail.
    value.autopurge_nowriter_samples_delay = DDS.Duration_tHelper.read (istream);
    value.autopurge_disposed_samples_delay = DDS.Duration_tHelper.read (istream);
    // Likewise, swapping these two bare booleans would go unnoticed.
    value.autopurge_dispose_all = istream.read_boolean ();
    value.enable_invalid_samples = istream.read_boolean ();
    value.invalid_sample_visibility = DDS.InvalidSampleVisibilityQosPolicyHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.ReaderDataLifecycleQosPolicy value)
  {
    DDS.Duration_tHelper.write (ostream, value.autopurge_nowriter_samples_delay);
    DDS.Duration_tHelper.write (ostream, value.autopurge_disposed_samples_delay);
    ostream.write_boolean (value.autopurge_dispose_all);
    ostream.write_boolean (value.enable_invalid_samples);
    DDS.InvalidSampleVisibilityQosPolicyHelper.write (ostream, value.invalid_sample_visibility);
  }

} // class ReaderDataLifecycleQosPolicyHelper
