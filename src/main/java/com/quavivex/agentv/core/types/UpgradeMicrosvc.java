package com.quavivex.agentv.core.types;

/**
* Microsvc upgrade request
*/
public final class UpgradeMicrosvc implements org.omg.CORBA.portable.IDLEntity
{
  /**
   * Class/Jar to be upgraded
   */
  public String microsvc = null;

  /**
   * Keep a backup of the running version before it is replaced.
   */
  public boolean backup = false;

  /**
   * Opaque bytes carried with the request, marshalled as an unbounded ByteSeq.
   */
  public byte[] payload = null;

  public UpgradeMicrosvc ()
  {
  } // ctor

  public UpgradeMicrosvc (String _microsvc, boolean _backup, byte[] _payload)
  {
    microsvc = _microsvc;
    backup = _backup;
    payload = _payload;
  } // ctor

} // class UpgradeMicrosvc
