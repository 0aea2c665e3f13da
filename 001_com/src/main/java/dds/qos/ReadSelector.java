package dds.qos;

public final class ReadSelector
    implements org.omg.CORBA.portable.IDLEntity
{
    public ProtocolVersion version = null;
    public RequestId requestId = null;
    public String topic = null;
    public String[] partitions = null;
    public short serializationFormat;
    public DataWriterQos2 dataReaderQos = null;
    public Timestamp startTime = null;
    public Timestamp endTime = null;
    public String sqlFilter = null;
    public String[] sqlFilterParams = null;
    public int maxSamples;
    public int maxInstances;
    public int maxSamplesPerInstance;
    public String[] alignmentPartition = null;
    public GuidPrefix[] serverIds = null;
    public Time2 timeout = null;
    public Extension[] extensions = null;

    /**
     * The object references stay null and the numeric fields stay zero, so a default-built
     * selector differs from one made by the full constructor.
     */
    public ReadSelector ()
    {
        serializationFormat = 0;
        maxSamples = 0;
        maxInstances = 0;
        maxSamplesPerInstance = 0;
    }

    /**
     * Whatever the arguments, serializationFormat is set to 1 and the three max limits to -1.
     * Arrays and objects are stored as given, not copied, so later changes by the caller show
     * through.
     */
    public ReadSelector (ProtocolVersion _version, RequestId _requestId,
                         String _topic, String[] _partitions,
                         DataWriterQos2 _dataReaderQos,
                         Timestamp _startTime, Timestamp _endTime,
                         String _sqlFilter, String[] _sqlFilterParams,
                         String[] _alignmentPartition,
                         GuidPrefix[] _serverIds, Time2 _timeout,
                         Extension[] _extensions)
    {
        version = _version;
        requestId = _requestId;
        topic = _topic;
        partitions = _partitions;
        serializationFormat = 1;
        dataReaderQos = _dataReaderQos;
        startTime = _startTime;
        endTime = _endTime;
        sqlFilter = _sqlFilter;
        sqlFilterParams = _sqlFilterParams;
        maxSamples = -1;
        maxInstances = -1;
        maxSamplesPerInstance = -1;
        alignmentPartition = _alignmentPartition;
        serverIds = _serverIds;
        timeout = _timeout;
        extensions = _extensions;
    }
}
