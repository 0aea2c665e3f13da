/*
 * Message naming a microservice on a node. KeyList declares both nodeId and microsvc as key fields
 * for the MicrosvcRepoEntry topic type.
 */
package com.quavivex.agentv.core.types;

@com.quavivex.cafe.dcps.keys.KeyList(topicType="MicrosvcRepoEntry", keys={"nodeId", "microsvc"})
public final class MicrosvcRepoEntry implements org.omg.CORBA.portable.IDLEntity
{
  public String nodeId = null;

  public String microsvc = null;

  public MicrosvcRepoEntry ()
  {
  } // ctor

  public MicrosvcRepoEntry (String _nodeId, String _microsvc)
  {
    nodeId = _nodeId;
    microsvc = _microsvc;
  } // ctor

} // class MicrosvcRepoEntry
