/*
 * Converts the NodeInfo struct, which holds two strings (uuid, then info), between Java objects,
 * CORBA streams and Any values. insert and extract go through write and read. insert also stamps
 * the Any with the TypeCode that type() builds once and then caches.
 */
package com.quavivex.agentv.core.types;

abstract public class NodeInfoHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/NodeInfo:1.0";

  public static void insert (org.omg.CORBA.Any a, NodeInfo that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static NodeInfo extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  /**
   * True while the TypeCode is being built. A nested call during that window gets a recursive
   * TypeCode by id instead of starting the build again.
   */
  private static boolean __active = false;
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      // The method lock covers this helper class; this second lock on TypeCode.class also
      // serialises the build with any other code that locks the same object.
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
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "uuid",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[1] = new org.omg.CORBA.StructMember (
            "info",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (NodeInfoHelper.id (), "NodeInfo", _members0);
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

  public static NodeInfo read (org.omg.CORBA.portable.InputStream istream)
  {
    NodeInfo value = new NodeInfo ();
    // uuid is read before info. Both are plain strings, so changing the order on one side only
    // would swap their values silently.
    value.uuid = istream.read_string ();
    value.info = istream.read_string ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, NodeInfo value)
  {
    ostream.write_string (value.uuid);
    ostream.write_string (value.info);
  }

} // class NodeInfoHelper
