/*
 * Marshals ReliabilityQosPolicy as a 32-bit kind ordinal, then the Duration_t through its helper,
 * then the synchronous boolean.
 */
package DDS;

abstract public class ReliabilityQosPolicyHelper
{
  private static String  _id = "IDL:DDS/ReliabilityQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.ReliabilityQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.ReliabilityQosPolicy value = new DDS.ReliabilityQosPolicy ();
    // Only ordinals 0 and 1 map to a kind; any other number throws BAD_PARAM before the duration
    // is read.
    value.kind = DDS.ReliabilityQosPolicyKind.from_int (istream.read_long ());
    value.max_blocking_time = DDS.Duration_tHelper.read (istream);
    value.synchronous = istream.read_boolean ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.ReliabilityQosPolicy value)
  {
    // kind must be non-null, since value() is called on it first.
    ostream.write_long (value.kind.value ());
    DDS.Duration_tHelper.write (ostream, value.max_blocking_time);
    ostream.write_boolean (value.synchronous);
  }

} // class ReliabilityQosPolicyHelper
