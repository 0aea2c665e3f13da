/*
 * Wraps one NodeError as a Streamable. _read, _write and _type delegate to NodeErrorHelper.
 */
package com.quavivex.agentv.core.types;

public final class NodeErrorHolder implements org.omg.CORBA.portable.Streamable
{
  public NodeError value = null;

  public NodeErrorHolder ()
  {
  }

  public NodeErrorHolder (NodeError initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = NodeErrorHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    NodeErrorHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return NodeErrorHelper.type ();
  }

} // class NodeErrorHolder
