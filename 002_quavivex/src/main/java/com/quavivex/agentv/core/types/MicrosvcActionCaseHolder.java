/*
 * Wraps one MicrosvcActionCase as a Streamable. _read, _write and _type delegate to
 * MicrosvcActionCaseHelper, and _read replaces value with a newly read union.
 */
package com.quavivex.agentv.core.types;

public final class MicrosvcActionCaseHolder implements org.omg.CORBA.portable.Streamable
{
  public MicrosvcActionCase value = null;

  public MicrosvcActionCaseHolder ()
  {
  }

  public MicrosvcActionCaseHolder (MicrosvcActionCase initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = MicrosvcActionCaseHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    MicrosvcActionCaseHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return MicrosvcActionCaseHelper.type ();
  }

} // class MicrosvcActionCaseHolder
