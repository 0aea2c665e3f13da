/*
 * Message reporting an error on a node: nodeId, a short error number that defaults to 0, and a
 * message text. KeyList declares nodeId as the only key.
 */
package com.quavivex.agentv.core.types;

@com.quavivex.cafe.dcps.keys.KeyList(topicType="NodeError", keys="nodeId")
public final class NodeError implements org.omg.CORBA.portable.IDLEntity
{
  public String nodeId = null;

  public short errno = (short)0;

  /**
   * The Exception Msg
   */
  public String msg = null;

  public NodeError ()
  {
  } // ctor

  public NodeError (String _nodeId, short _errno, String _msg)
  {
    nodeId = _nodeId;
    errno = _errno;
    msg = _msg;
  } // ctor

} // class NodeError
