/*
 * Converts InstallMicrosvc values to and from CORBA streams and Any containers, and builds their
 * TypeCode. write emits microsvc as a string and then payload through ByteSeqHelper, and read
 * consumes them in that same order, so the two must change together. insert writes the value into
 * a scratch output stream, then has the Any read it back under type(), which builds and caches the
 * struct TypeCode on first use.
 */
package com.quavivex.agentv.core.types;

abstract public class InstallMicrosvcHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/InstallMicrosvc:1.0";

  public static void insert (org.omg.CORBA.Any a, InstallMicrosvc that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static InstallMicrosvc extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  /**
   * Builds the struct TypeCode once and caches it in __typeCode. __active stays true while the
   * build runs, so a nested request for this same id gets a recursive TypeCode instead of starting
   * the build again.
   */
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          if (__active)
          {
            return org.omg.CORBA.ORB.init().create_recursive_tc ( _id );
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [2];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // A bound of 0 makes the microsvc string unbounded.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "microsvc",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_octet);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_sequence_tc (0, _tcOf_members0);
          // payload is described as an unbounded octet sequence, wrapped in an alias named ByteSeq
          // under ByteSeqHelper's id.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_alias_tc (com.quavivex.agentv.core.types.ByteSeqHelper.id (), "ByteSeq", _tcOf_members0);
          _members0[1] = new org.omg.CORBA.StructMember (
            "payload",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (InstallMicrosvcHelper.id (), "InstallMicrosvc", _members0);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static InstallMicrosvc read (org.omg.CORBA.portable.InputStream istream)
  {
    InstallMicrosvc value = new InstallMicrosvc ();
    value.microsvc = istream.read_string ();
    value.payload = com.quavivex.agentv.core.types.ByteSeqHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, InstallMicrosvc value)
  {
    // The field order here is the wire layout: string first, then the byte sequence. read relies
    // on it.
    ostream.write_string (value.microsvc);
    com.quavivex.agentv.core.types.ByteSeqHelper.write (ostream, value.payload);
  }

} // class InstallMicrosvcHelper
