package DDS;

/**
 * Length of time: whole seconds plus nanoseconds. Both fields at Integer.MAX_VALUE stand for an infinite duration.
 */
public final class Duration_t implements org.omg.CORBA.portable.IDLEntity
{
  public int sec = (int)0;

  public int nanosec = (int)0;

  public Duration_t ()
  {
  } // ctor

  public Duration_t (int _sec, int _nanosec)
  {
    sec = _sec;
    nanosec = _nanosec;
  } // ctor

} // class Duration_t
