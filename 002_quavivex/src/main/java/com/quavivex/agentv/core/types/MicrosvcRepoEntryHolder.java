/*
 * Wraps one MicrosvcRepoEntry as a Streamable. _read, _write and _type delegate to
 * MicrosvcRepoEntryHelper, and _read replaces value with a newly read entry.
 */
package com.quavivex.agentv.core.types;

public final class MicrosvcRepoEntryHolder implements org.omg.CORBA.portable.Streamable
{
  public MicrosvcRepoEntry value = null;

  public MicrosvcRepoEntryHolder ()
  {
  }

  public MicrosvcRepoEntryHolder (MicrosvcRepoEntry initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = MicrosvcRepoEntryHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    MicrosvcRepoEntryHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return MicrosvcRepoEntryHelper.type ();
  }

} // class MicrosvcRepoEntryHolder
