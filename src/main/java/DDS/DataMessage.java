package DDS;

/**
 * One stored sample (a bead) of a historical data reply. writerId and keyHash are 16 octets each; kind is 0 for a write, 1 for a dispose, 2 for an unregister, 3 for write-dispose and 4 for a register.
 */
public final class DataMessage implements org.omg.CORBA.portable.IDLEntity
{
  public byte[] writerId = null;

  public Time_t sourceTimestamp = null;

  public int sequenceNumber = (int)0;

  public QosPolicies qos = null;

  public String[] partitions = null;

  public short kind = (short)0;

  public byte[] keyHash = null;

  public short serializationFormat = (short)0;

  public byte[] payload = null;

  public DataMessage ()
  {
  } // ctor

  public DataMessage (byte[] _writerId, Time_t _sourceTimestamp, int _sequenceNumber, QosPolicies _qos, String[] _partitions, short _kind, byte[] _keyHash, short _serializationFormat, byte[] _payload)
  {
    writerId = _writerId;
    sourceTimestamp = _sourceTimestamp;
    sequenceNumber = _sequenceNumber;
    qos = _qos;
    partitions = _partitions;
    kind = _kind;
    keyHash = _keyHash;
    serializationFormat = _serializationFormat;
    payload = _payload;
  } // ctor

} // class DataMessage
