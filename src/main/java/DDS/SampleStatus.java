package DDS;

/**
 * Closing link of a historical data reply: completeness is 0 for UNKNOWN, 1 for INCOMPLETE and 2 for COMPLETE.
 */
public final class SampleStatus implements org.omg.CORBA.portable.IDLEntity
{
  public int sampleCount = (int)0;

  public short completeness = (short)0;

  public int errorCode = (int)0;

  public SampleStatus ()
  {
  } // ctor

  public SampleStatus (int _sampleCount, short _completeness, int _errorCode)
  {
    sampleCount = _sampleCount;
    completeness = _completeness;
    errorCode = _errorCode;
  } // ctor

} // class SampleStatus
