/*
 * Message pairing a uuid with an info string. KeyList declares uuid as the only key.
 */
package com.quavivex.agentv.core.types;

@com.quavivex.cafe.dcps.keys.KeyList(topicType="NodeInfo", keys="uuid")
public final class NodeInfo implements org.omg.CORBA.portable.IDLEntity
{
  public String uuid = null;

  public String info = null;

  public NodeInfo ()
  {
  } // ctor

  public NodeInfo (String _uuid, String _info)
  {
    uuid = _uuid;
    info = _info;
  } // ctor

} // class NodeInfo
