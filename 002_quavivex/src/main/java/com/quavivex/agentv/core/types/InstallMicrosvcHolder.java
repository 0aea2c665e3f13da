/*
 * Wraps one InstallMicrosvc as a Streamable. _read, _write and _type delegate to
 * InstallMicrosvcHelper, and _read replaces value with a newly read instance.
 */
package com.quavivex.agentv.core.types;

public final class InstallMicrosvcHolder implements org.omg.CORBA.portable.Streamable
{
  public InstallMicrosvc value = null;

  public InstallMicrosvcHolder ()
  {
  }

  public InstallMicrosvcHolder (InstallMicrosvc initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = InstallMicrosvcHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    InstallMicrosvcHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return InstallMicrosvcHelper.type ();
  }

} // class InstallMicrosvcHolder
