/*
 * Converts the one-field StartMicrosvc struct, holding the microsvc string, between Java objects,
 * CORBA streams and Any values. insert and extract delegate to write and read. type() builds the
 * struct TypeCode once and afterwards returns the cached one.
 */
package com.quavivex.agentv.core.types;

/**
* Microsvc start request
*/
abstract public class StartMicrosvcHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/StartMicrosvc:1.0";

  public static void insert (org.omg.CORBA.Any a, StartMicrosvc that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    // read_value loads the Any from a fresh input stream over the bytes just written, using the
    // same TypeCode set above.
    a.read_value (out.create_input_stream (), type ());
  }

  public static StartMicrosvc extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          // Re-entry while __active is true returns a recursive TypeCode keyed by _id rather than
          // recursing into the build.
          if (__active)
          {
            return org.omg.CORBA.ORB.init().create_recursive_tc ( _id );
          }
          __active = true;
          // The struct has one member, so the array has length 1; create_string_tc(0) gives an
          // unbounded string.
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [1];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "microsvc",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (StartMicrosvcHelper.id (), "StartMicrosvc", _members0);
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

  public static StartMicrosvc read (org.omg.CORBA.portable.InputStream istream)
  {
    StartMicrosvc value = new StartMicrosvc ();
    value.microsvc = istream.read_string ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, StartMicrosvc value)
  {
    ostream.write_string (value.microsvc);
  }

} // class StartMicrosvcHelper
