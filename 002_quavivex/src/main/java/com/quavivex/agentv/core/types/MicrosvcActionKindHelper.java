/*
 * Marshals MicrosvcActionKind as a CORBA long holding its integer value. type() builds and caches
 * an enum TypeCode that lists A_START then A_STOP, matching the integers 0 and 1.
 */
package com.quavivex.agentv.core.types;

abstract public class MicrosvcActionKindHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/MicrosvcActionKind:1.0";

  public static void insert (org.omg.CORBA.Any a, MicrosvcActionKind that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static MicrosvcActionKind extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      // The order of the names must stay in step with the integer constants, because position in
      // this list is the enum value.
      __typeCode = org.omg.CORBA.ORB.init ().create_enum_tc (MicrosvcActionKindHelper.id (), "MicrosvcActionKind", new String[] { "A_START", "A_STOP" });
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static MicrosvcActionKind read (org.omg.CORBA.portable.InputStream istream)
  {
    // Maps through from_int, so any long other than 0 or 1 raises BAD_PARAM. Each read of a valid
    // value returns the same shared instance.
    return MicrosvcActionKind.from_int (istream.read_long ());
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, MicrosvcActionKind value)
  {
    ostream.write_long (value.value ());
  }

}
