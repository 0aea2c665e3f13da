/*
 * Marshals NodeError as nodeId (string), errno (short) and msg (string), in that order, and builds
 * its struct TypeCode. read and write must keep the same order, and the TypeCode lists the members
 * in that order too. insert writes into a scratch stream and has the Any read it back under
 * type().
 */
package com.quavivex.agentv.core.types;

abstract public class NodeErrorHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/NodeError:1.0";

  public static void insert (org.omg.CORBA.Any a, NodeError that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static NodeError extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  /**
   * Built once and cached. __active marks a build in progress, so a re-entrant request for this id
   * gets a recursive TypeCode instead of looping.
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
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [3];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "nodeId",
            _tcOf_members0,
            null);
          // errno is described as a CORBA short, matching the Java short field and the
          // read_short/write_short calls below.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_short);
          _members0[1] = new org.omg.CORBA.StructMember (
            "errno",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[2] = new org.omg.CORBA.StructMember (
            "msg",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (NodeErrorHelper.id (), "NodeError", _members0);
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

  public static NodeError read (org.omg.CORBA.portable.InputStream istream)
  {
    NodeError value = new NodeError ();
    value.nodeId = istream.read_string ();
    // The short is read between the two strings. Its position must match write exactly, or msg
    // would be read from the wrong bytes.
    value.errno = istream.read_short ();
    value.msg = istream.read_string ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, NodeError value)
  {
    ostream.write_string (value.nodeId);
    ostream.write_short (value.errno);
    ostream.write_string (value.msg);
  }

} // class NodeErrorHelper
