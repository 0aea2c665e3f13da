/*
 * Marshals a ProtobufPayload to and from a CORBA portable stream as a length-prefixed octet
 * sequence, and builds its CORBA TypeCode once, on first use, under the class lock. write sends
 * the array length as a long and then the bytes. read takes that length back and fills an array
 * that grows only as bytes arrive.
 */
package com.quavivex.cafe.protobuf.type;

abstract public class ProtobufPayloadHelper
{
  private static String  _id = "IDL:com/quavivex/cafe/protobuf/type/ProtobufPayload:1.0";

  private static org.omg.CORBA.TypeCode __typeCode = null;

  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [1];
      org.omg.CORBA.TypeCode _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_octet);
      _tcOf_members0 = org.omg.CORBA.ORB.init ().create_sequence_tc (0, _tcOf_members0);
      _members0[0] = new org.omg.CORBA.StructMember ("value", _tcOf_members0, null);
      __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (ProtobufPayloadHelper.id (), "ProtobufPayload", _members0);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static ProtobufPayload read (org.omg.CORBA.portable.InputStream istream)
  {
    ProtobufPayload value = new ProtobufPayload ();
    int _len0 = istream.read_long ();
    // A negative length cannot be a sequence size, so it is rejected before any array is
    // allocated; a length of 0 gives an empty array and skips the loop.
    if (_len0 < 0)
      throw new org.omg.CORBA.MARSHAL (0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    // The first allocation is capped at 8192 bytes and doubles, up to the declared length, each
    // time it fills. For example, a declared 20000 bytes reads 8192 into 8192, grows to 16384 and
    // reads 8192 more, then grows to 20000 and reads the last 3616. A large declared length
    // therefore allocates no more than the bytes actually read, plus one doubling.
    value.value = new byte[Math.min (_len0, 8192)];
    for (int _got = 0; _got < _len0; _got = value.value.length)
    {
      if (_got == value.value.length)
        value.value = java.util.Arrays.copyOf (value.value, (int) Math.min ((long) _len0, 2L * _got));
      istream.read_octet_array (value.value, _got, value.value.length - _got);
    }
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, ProtobufPayload value)
  {
    ostream.write_long (value.value.length);
    ostream.write_octet_array (value.value, 0, value.value.length);
  }

} // class ProtobufPayloadHelper
