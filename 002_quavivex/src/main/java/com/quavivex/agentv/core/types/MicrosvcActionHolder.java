/*
 * Wraps one MicrosvcAction as a Streamable. _read, _write and _type delegate to
 * MicrosvcActionHelper.
 */
package com.quavivex.agentv.core.types;

public final class MicrosvcActionHolder implements org.omg.CORBA.portable.Streamable
{
  public MicrosvcAction value = null;

  public MicrosvcActionHolder ()
  {
  }

  public MicrosvcActionHolder (MicrosvcAction initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = MicrosvcActionHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    MicrosvcActionHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return MicrosvcActionHelper.type ();
  }

} // class MicrosvcActionHolder
