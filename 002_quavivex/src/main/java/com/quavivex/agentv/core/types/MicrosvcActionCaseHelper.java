/*
 * Serializes the MicrosvcActionCase union and builds its union TypeCode. On the wire the
 * discriminator comes first as a MicrosvcActionKind, followed only by the member it selects:
 * StartMicrosvc for A_START or StopMicrosvc for A_STOP. read rebuilds the union through the
 * one-argument setters, which set the discriminator themselves. type() caches a union TypeCode
 * whose two members are labelled by Any values holding the enum constants.
 */
package com.quavivex.agentv.core.types;

abstract public class MicrosvcActionCaseHelper
{
  private static String  _id = "IDL:com/quavivex/agentv/core/types/MicrosvcActionCase:1.0";

  public static void insert (org.omg.CORBA.Any a, MicrosvcActionCase that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static MicrosvcActionCase extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  /**
   * Built on the first call and cached. The method is synchronized, so concurrent first callers do
   * not build it twice.
   */
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      org.omg.CORBA.TypeCode _disTypeCode0 = null;
      _disTypeCode0 = com.quavivex.agentv.core.types.MicrosvcActionKindHelper.type ();
      org.omg.CORBA.UnionMember[] _members0 = new org.omg.CORBA.UnionMember [2];
      org.omg.CORBA.TypeCode _tcOf_members0 = null;
      // Each union member's label is an Any holding the discriminator value that selects it, here
      // A_START for the start member.
      org.omg.CORBA.Any _anyOf_members0 = org.omg.CORBA.ORB.init ().create_any ();
      com.quavivex.agentv.core.types.MicrosvcActionKindHelper.insert (_anyOf_members0, MicrosvcActionKind.A_START);
      _tcOf_members0 = com.quavivex.agentv.core.types.StartMicrosvcHelper.type ();
      _members0[0] = new org.omg.CORBA.UnionMember (
        "start",
        _anyOf_members0,
        _tcOf_members0,
        null);
      // A fresh Any is needed for the second label because member 0 already holds the first one.
      _anyOf_members0 = org.omg.CORBA.ORB.init ().create_any ();
      com.quavivex.agentv.core.types.MicrosvcActionKindHelper.insert (_anyOf_members0, MicrosvcActionKind.A_STOP);
      _tcOf_members0 = com.quavivex.agentv.core.types.StopMicrosvcHelper.type ();
      _members0[1] = new org.omg.CORBA.UnionMember (
        "stop",
        _anyOf_members0,
        _tcOf_members0,
        null);
      __typeCode = org.omg.CORBA.ORB.init ().create_union_tc (MicrosvcActionCaseHelper.id (), "MicrosvcActionCase", _disTypeCode0, _members0);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static MicrosvcActionCase read (org.omg.CORBA.portable.InputStream istream)
  {
    MicrosvcActionCase new_one = new MicrosvcActionCase ();
    MicrosvcActionKind disc = null;
    // The enum reader goes through from_int, which throws BAD_PARAM for any value outside 0 to 1.
    // An unknown discriminator therefore fails before the switch.
    disc = com.quavivex.agentv.core.types.MicrosvcActionKindHelper.read (istream);
    // from_int admits only 0 and 1, so one of the two cases always matches. For example, a 1 on
    // the wire reads a StopMicrosvc and stores it with stop(value).
    switch (disc.value ())
    {
      case MicrosvcActionKind._A_START:
        StartMicrosvc _dcl0 = null;
        _dcl0 = com.quavivex.agentv.core.types.StartMicrosvcHelper.read (istream);
        new_one.start (_dcl0);
        break;
      case MicrosvcActionKind._A_STOP:
        StopMicrosvc _dcl1 = null;
        _dcl1 = com.quavivex.agentv.core.types.StopMicrosvcHelper.read (istream);
        new_one.stop (_dcl1);
        break;
    }
    return new_one;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, MicrosvcActionCase value)
  {
    // discriminator() throws BAD_OPERATION on a union that was never set, so nothing is written
    // for an empty value. A null value fails here with a NullPointerException.
    com.quavivex.agentv.core.types.MicrosvcActionKindHelper.write (ostream, value.discriminator ());
    switch (value.discriminator ().value ())
    {
      case MicrosvcActionKind._A_START:
        // value.start() rechecks the discriminator, which already matches this case, so it returns
        // the stored member.
        com.quavivex.agentv.core.types.StartMicrosvcHelper.write (ostream, value.start ());
        break;
      case MicrosvcActionKind._A_STOP:
        com.quavivex.agentv.core.types.StopMicrosvcHelper.write (ostream, value.stop ());
        break;
    }
  }

} // class MicrosvcActionCaseHelper
