/*
 * Marshals MicrosvcRepoEntry as two consecutive strings, nodeId then microsvc, and builds its
 * struct TypeCode. read and write follow the same field order, so they must change together.
 * insert writes into a scratch stream and has the Any read it back under type().
 */
package com.quavivex.agentv.core.types;

abstract public class MicrosvcRepoEntryHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/MicrosvcRepoEntry:1.0";

  public static void insert (org.omg.CORBA.Any a, MicrosvcRepoEntry that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static MicrosvcRepoEntry extract (org.omg.CORBA.Any a)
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
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [2];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // A bound of 0 makes both string members unbounded.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "nodeId",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[1] = new org.omg.CORBA.StructMember (
            "microsvc",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (MicrosvcRepoEntryHelper.id (), "MicrosvcRepoEntry", _members0);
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

  public static MicrosvcRepoEntry read (org.omg.CORBA.portable.InputStream istream)
  {
    MicrosvcRepoEntry value = new MicrosvcRepoEntry ();
    // Reads nodeId before microsvc, mirroring write. Swapping the order would silently exchange
    // the two fields.
    value.nodeId = istream.read_string ();
    value.microsvc = istream.read_string ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, MicrosvcRepoEntry value)
  {
    ostream.write_string (value.nodeId);
    ostream.write_string (value.microsvc);
  }

} // class MicrosvcRepoEntryHelper
