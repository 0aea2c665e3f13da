/*
 * Defines how an UpgradeMicrosvc struct is marshalled for CORBA: its type code, its repository id,
 * and reading and writing its three fields in a fixed order. write and read handle the raw stream
 * form: a string, a boolean, then a ByteSeq payload delegated to ByteSeqHelper. insert and extract
 * wrap that stream form inside a CORBA Any. type() builds the struct's TypeCode once and caches it
 * for later calls.
 */
package com.quavivex.agentv.core.types;

/**
* Microsvc upgrade request
*/
public abstract class UpgradeMicrosvcHelper
{
  /**
   * Repository id used both as the struct TypeCode id and as the marker for the recursive
   * TypeCode.
   */
  private static String  _id = "IDL:com/quavivex/agentv/core/types/UpgradeMicrosvc:1.0";

  /**
   * Marshals the value into a fresh stream and then loads it back into the Any, so the Any holds
   * the encoded form together with its type.
   */
  public static void insert (org.omg.CORBA.Any a, com.quavivex.agentv.core.types.UpgradeMicrosvc that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  /**
   * Reads straight from the Any's stream and does not check that the Any's type matches this
   * struct.
   */
  public static com.quavivex.agentv.core.types.UpgradeMicrosvc extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  /**
   * Uses double-checked creation under the TypeCode class lock, so concurrent first calls build
   * the code only once.
   */
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          // A re-entrant call made while the code is still being built gets a recursive TypeCode
          // for this id instead of looping.
          if (__active)
          {
            return org.omg.CORBA.ORB.init().create_recursive_tc ( _id );
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [3];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // A bound of 0 means an unbounded string.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "microsvc",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean);
          _members0[1] = new org.omg.CORBA.StructMember (
            "backup",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_octet);
          // Unbounded octet sequence, wrapped below as the ByteSeq alias so it matches what
          // ByteSeqHelper marshals.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_sequence_tc (0, _tcOf_members0);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_alias_tc (com.quavivex.agentv.core.types.ByteSeqHelper.id (), "ByteSeq", _tcOf_members0);
          _members0[2] = new org.omg.CORBA.StructMember (
            "payload",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (com.quavivex.agentv.core.types.UpgradeMicrosvcHelper.id (), "UpgradeMicrosvc", _members0);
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

  /**
   * Field order must match write exactly: microsvc, backup, payload.
   */
  public static com.quavivex.agentv.core.types.UpgradeMicrosvc read (org.omg.CORBA.portable.InputStream istream)
  {
    com.quavivex.agentv.core.types.UpgradeMicrosvc value = new com.quavivex.agentv.core.types.UpgradeMicrosvc ();
    value.microsvc = istream.read_string ();
    value.backup = istream.read_boolean ();
    value.payload = com.quavivex.agentv.core.types.ByteSeqHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, com.quavivex.agentv.core.types.UpgradeMicrosvc value)
  {
    ostream.write_string (value.microsvc);
    ostream.write_boolean (value.backup);
    com.quavivex.agentv.core.types.ByteSeqHelper.write (ostream, value.payload);
  }

}
