package com.quavivex.agentv.core.types;

/**
 * Helper of the ByteSeq typedef (an unbounded sequence of octet), carried as byte[].
 */
abstract public class ByteSeqHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/ByteSeq:1.0";

  public static void insert (org.omg.CORBA.Any a, byte[] that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static byte[] extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      __typeCode = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_octet);
      __typeCode = org.omg.CORBA.ORB.init ().create_sequence_tc (0, __typeCode);
      __typeCode = org.omg.CORBA.ORB.init ().create_alias_tc (com.quavivex.agentv.core.types.ByteSeqHelper.id (), "ByteSeq", __typeCode);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  /**
   * The length (a 32-bit long) comes first, then that many octets.
   */
  public static byte[] read (org.omg.CORBA.portable.InputStream istream)
  {
    byte value[] = null;
    int _len0 = istream.read_long ();
    if (_len0 < 0)
      throw new org.omg.CORBA.MARSHAL ("Negative ByteSeq length: " + _len0);
    // Grow the buffer as octets actually arrive rather than trusting the length up front.
    value = new byte[Math.min (_len0, 65536)];
    int _got = 0;
    while (_got < _len0)
    {
      if (_got == value.length)
        value = java.util.Arrays.copyOf (value, (int) Math.min ((long) _len0, 2L * value.length));
      int _n = value.length - _got;
      istream.read_octet_array (value, _got, _n);
      _got += _n;
    }
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, byte[] value)
  {
    ostream.write_long (value.length);
    ostream.write_octet_array (value, 0, value.length);
  }

} // class ByteSeqHelper
