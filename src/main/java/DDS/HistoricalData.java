package DDS;

/**
 * Reply of a durability server to a HistoricalDataRequest: one bead or link for the listed requests.
 */
public final class HistoricalData implements org.omg.CORBA.portable.IDLEntity
{
  public DurabilityVersion_t version = null;

  public Gid_t serverId = null;

  public RequestId_t[] requestIds = null;

  public HistoricalDataContent_t content = null;

  public NameValue_t[] extensions = null;

  public HistoricalData ()
  {
  } // ctor

  public HistoricalData (DurabilityVersion_t _version, Gid_t _serverId, RequestId_t[] _requestIds, HistoricalDataContent_t _content, NameValue_t[] _extensions)
  {
    version = _version;
    serverId = _serverId;
    requestIds = _requestIds;
    content = _content;
    extensions = _extensions;
  } // ctor

} // class HistoricalData
