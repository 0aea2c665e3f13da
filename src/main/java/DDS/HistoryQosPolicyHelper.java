package DDS;

abstract public class HistoryQosPolicyHelper
{
  private static String  _id = "IDL:DDS/HistoryQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.HistoryQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.HistoryQosPolicy value = new DDS.HistoryQosPolicy ();
    value.kind = DDS.HistoryQosPolicyKind.from_int (istream.read_long ());
    value.depth = istream.read_long ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.HistoryQosPolicy value)
  {
    ostream.write_long (value.kind.value ());
    ostream.write_long (value.depth);
  }

} // class HistoryQosPolicyHelper
