package DDS;

abstract public class TransportPriorityQosPolicyHelper
{
  private static String  _id = "IDL:DDS/TransportPriorityQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.TransportPriorityQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.TransportPriorityQosPolicy value = new DDS.TransportPriorityQosPolicy ();
    value.value = istream.read_long ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.TransportPriorityQosPolicy value)
  {
    ostream.write_long (value.value);
  }

} // class TransportPriorityQosPolicyHelper
