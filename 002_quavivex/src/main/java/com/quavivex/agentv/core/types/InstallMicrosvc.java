package com.quavivex.agentv.core.types;

public final class InstallMicrosvc implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Class/Jar to be run
   */
  public String microsvc = null;

  /**
   * Opaque bytes carried with the request, marshalled as an unbounded ByteSeq.
   */
  public byte[] payload = null;

  public InstallMicrosvc ()
  {
  } // ctor

  public InstallMicrosvc (String _microsvc, byte[] _payload)
  {
    microsvc = _microsvc;
    payload = _payload;
  } // ctor

} // class InstallMicrosvc
