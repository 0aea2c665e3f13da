/*
 * Top-level message holding one MicrosvcActionCase union. KeyList declares topic type
 * MicrosvcAction with an empty key list.
 */
package com.quavivex.agentv.core.types;

@com.quavivex.cafe.dcps.keys.KeyList(topicType="MicrosvcAction", keys={})
public final class MicrosvcAction implements org.omg.CORBA.portable.IDLEntity
{
  public MicrosvcActionCase action = null;

  public MicrosvcAction ()
  {
  } // ctor

  public MicrosvcAction (MicrosvcActionCase _action)
  {
    action = _action;
  } // ctor

} // class MicrosvcAction
