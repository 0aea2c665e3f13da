/*
 * Wraps one MicrosvcActionKind as a Streamable. _read, _write and _type delegate to
 * MicrosvcActionKindHelper, and _read stores a shared enum instance.
 */
package com.quavivex.agentv.core.types;

public final class MicrosvcActionKindHolder implements org.omg.CORBA.portable.Streamable
{
  public MicrosvcActionKind value = null;

  public MicrosvcActionKindHolder ()
  {
  }

  public MicrosvcActionKindHolder (MicrosvcActionKind initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = MicrosvcActionKindHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    MicrosvcActionKindHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return MicrosvcActionKindHelper.type ();
  }

} // class MicrosvcActionKindHolder
