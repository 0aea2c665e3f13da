package DDS;

/**
 * Identifies one request of one client; replies repeat it so the client can match them.
 */
public final class RequestId_t implements org.omg.CORBA.portable.IDLEntity
{
  public Gid_t clientId = null;

  public int requestId = (int)0;

  public RequestId_t ()
  {
  } // ctor

  public RequestId_t (Gid_t _clientId, int _requestId)
  {
    clientId = _clientId;
    requestId = _requestId;
  } // ctor

} // class RequestId_t
