package com.quavivex.agentv.core.types;

/**
 * Microsvc stop request: the stop branch of MicrosvcActionCase.
 */
public final class StopMicrosvc implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Class/Jar to be stopped
   */
  public String microsvc = null;

  public StopMicrosvc ()
  {
  } // ctor

  public StopMicrosvc (String _microsvc)
  {
    microsvc = _microsvc;
  } // ctor

} // class StopMicrosvc
