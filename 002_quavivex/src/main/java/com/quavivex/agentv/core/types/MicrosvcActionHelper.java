/*
 * Marshals the MicrosvcAction struct, whose only field is the action union. read and write
 * delegate straight to MicrosvcActionCaseHelper, so the struct adds no bytes of its own. type()
 * wraps the union TypeCode in a one-member struct TypeCode and caches it.
 */
package com.quavivex.agentv.core.types;

abstract public class MicrosvcActionHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/MicrosvcAction:1.0";

  public static void insert (org.omg.CORBA.Any a, MicrosvcAction that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static MicrosvcAction extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  /**
   * Built once and cached. __active marks a build in progress, so a re-entrant request for this id
   * returns a recursive TypeCode instead of looping.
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
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [1];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // Fetching the union TypeCode here also builds and caches it in MicrosvcActionCaseHelper
          // if needed.
          _tcOf_members0 = com.quavivex.agentv.core.types.MicrosvcActionCaseHelper.type ();
          _members0[0] = new org.omg.CORBA.StructMember (
            "action",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (MicrosvcActionHelper.id (), "MicrosvcAction", _members0);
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

  public static MicrosvcAction read (org.omg.CORBA.portable.InputStream istream)
  {
    MicrosvcAction value = new MicrosvcAction ();
    value.action = com.quavivex.agentv.core.types.MicrosvcActionCaseHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, MicrosvcAction value)
  {
    // A null action fails inside the union writer as soon as it asks for the discriminator.
    com.quavivex.agentv.core.types.MicrosvcActionCaseHelper.write (ostream, value.action);
  }

} // class MicrosvcActionHelper
