package com.quavivex.agentv.core.types;

/**
 * Microsvc start request: the start branch of MicrosvcActionCase.
 */
public final class StartMicrosvc implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Class/Jar to be started
   */
  public String microsvc = null;

  public StartMicrosvc ()
  {
  } // ctor

  public StartMicrosvc (String _microsvc)
  {
    microsvc = _microsvc;
  } // ctor

} // class StartMicrosvc
