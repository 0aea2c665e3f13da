/*
 * A plain data holder for the parameters of a historical data request: topic and partitions, a
 * start and end time, an SQL filter with its parameters, sample and instance limits, reader QoS,
 * server ids, a timeout and extensions. All seventeen fields are public and mutable, and no
 * constructor checks or copies anything. The no-argument constructor leaves every reference null.
 * The thirteen-argument constructor fixes the serialization format and the limits. The
 * seventeen-argument constructor sets every field from its arguments.
 */
package DDS;

public final class HistoricalDataRequest
    implements org.omg.CORBA.portable.IDLEntity
{
    public DurabilityVersion_t version = null;
    public RequestId_t requestId = null;
    public String topic = null;
    public String[] partitions = null;
    /**
     * Holds 0 after the no-argument constructor and 1 after the thirteen-argument one, unless a
     * caller passes its own value.
     */
    public short serializationFormat;
    public DataReaderQos dataReaderQos = null;
    public Time_t startTime = null;
    public Time_t endTime = null;
    public String sqlFilter = null;
    public String[] sqlFilterParams = null;
    /**
     * These three limits hold 0 after the no-argument constructor and -1 after the
     * thirteen-argument one; nothing in this class interprets either value.
     */
    public int maxSamples;
    public int maxInstances;
    public int maxSamplesPerInstance;
    public String[] alignmentPartition = null;
    public Gid_t[] serverIds = null;
    public Duration_t timeout = null;
    public NameValue_t[] extensions = null;

    /**
     * The object references stay null and the numeric fields stay zero, so a default-built
     * selector differs from one made by the full constructor.
     */
    public HistoricalDataRequest ()
    {
        // These assignments repeat the Java default of zero, so removing them changes nothing.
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
    public HistoricalDataRequest (DurabilityVersion_t _version, RequestId_t _requestId,
                         String _topic, String[] _partitions,
                         DataReaderQos _dataReaderQos,
                         Time_t _startTime, Time_t _endTime,
                         String _sqlFilter, String[] _sqlFilterParams,
                         String[] _alignmentPartition,
                         Gid_t[] _serverIds, Duration_t _timeout,
                         NameValue_t[] _extensions)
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

    /**
     * Takes the four values that the shorter constructor fixes as arguments; negative limits or
     * null arrays are stored unchanged.
     */
    public HistoricalDataRequest (DurabilityVersion_t _version, RequestId_t _requestId,
                         String _topic, String[] _partitions,
                         short _serializationFormat,
                         DataReaderQos _dataReaderQos,
                         Time_t _startTime, Time_t _endTime,
                         String _sqlFilter, String[] _sqlFilterParams,
                         int _maxSamples, int _maxInstances,
                         int _maxSamplesPerInstance,
                         String[] _alignmentPartition,
                         Gid_t[] _serverIds, Duration_t _timeout,
                         NameValue_t[] _extensions)
    {
        version = _version;
        requestId = _requestId;
        topic = _topic;
        partitions = _partitions;
        // The parameter is a short, so a caller passing an int variable or literal needs a cast,
        // as in (short) 1.
        serializationFormat = _serializationFormat;
        dataReaderQos = _dataReaderQos;
        startTime = _startTime;
        endTime = _endTime;
        sqlFilter = _sqlFilter;
        sqlFilterParams = _sqlFilterParams;
        maxSamples = _maxSamples;
        maxInstances = _maxInstances;
        maxSamplesPerInstance = _maxSamplesPerInstance;
        alignmentPartition = _alignmentPartition;
        serverIds = _serverIds;
        timeout = _timeout;
        extensions = _extensions;
    }
}
