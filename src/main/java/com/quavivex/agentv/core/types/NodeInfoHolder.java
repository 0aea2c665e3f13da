package com.quavivex.agentv.core.types;

/**
 * Streamable wrapper for out and inout parameters. _read always replaces value with a new
 * NodeInfo.
 */
public final class NodeInfoHolder implements org.omg.CORBA.portable.Streamable
{
  public NodeInfo value = null;

  public NodeInfoHolder ()
  {
  }

  public NodeInfoHolder (NodeInfo initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = NodeInfoHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    NodeInfoHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return NodeInfoHelper.type ();
  }

} // class NodeInfoHolder
