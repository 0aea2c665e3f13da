package DDS;

abstract public class SubscriptionKeyQosPolicyHelper
{
  private static String  _id = "IDL:DDS/SubscriptionKeyQosPolicy:1.0";

  public static String id ()
  {
    return _id;
  }

  /**
   * Fields are read in declaration order, which is the wire layout; write must mirror it.
   */
  public static DDS.SubscriptionKeyQosPolicy read (org.omg.CORBA.portable.InputStream istream)
  {
    DDS.SubscriptionKeyQosPolicy value = new DDS.SubscriptionKeyQosPolicy ();
    value.use_key_list = istream.read_boolean ();
    {
      int _len0 = readLength (istream);
      java.util.ArrayList<String> _l0 = new java.util.ArrayList<String> ();
      for (int _o1 = 0;_o1 < _len0; ++_o1)
        _l0.add (istream.read_string ());
      value.key_list = _l0.toArray (new String[0]);
    }
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, DDS.SubscriptionKeyQosPolicy value)
  {
    ostream.write_boolean (value.use_key_list);
    ostream.write_long (value.key_list.length);
    for (int _i0 = 0;_i0 < value.key_list.length; ++_i0)
      ostream.write_string (value.key_list[_i0]);
  }

  /**
   * Sequence counts are signed 32-bit values, so a count of 2^31 or more shows up as negative and
   * is rejected with MARSHAL.
   */
  private static int readLength (org.omg.CORBA.portable.InputStream istream)
  {
    int length = istream.read_long ();
    if (length < 0)
      throw new org.omg.CORBA.MARSHAL (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    return length;
  }

} // class SubscriptionKeyQosPolicyHelper
