/*
 * Streamable holder that carries an UpgradeMicrosvc as an in/out parameter, delegating all
 * marshalling and type lookup to UpgradeMicrosvcHelper.
 */
package com.quavivex.agentv.core.types;

/**
* Microsvc upgrade request
*/
public final class UpgradeMicrosvcHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * Must be set before _write, because UpgradeMicrosvcHelper.write reads this object's fields
   * directly.
   */
  public com.quavivex.agentv.core.types.UpgradeMicrosvc value = null;

  public UpgradeMicrosvcHolder ()
  {
  }

  public UpgradeMicrosvcHolder (com.quavivex.agentv.core.types.UpgradeMicrosvc initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = com.quavivex.agentv.core.types.UpgradeMicrosvcHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    com.quavivex.agentv.core.types.UpgradeMicrosvcHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return com.quavivex.agentv.core.types.UpgradeMicrosvcHelper.type ();
  }

}
