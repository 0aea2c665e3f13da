package com.quavivex.agentv;

/**
 * Time span returned by PeriodicMicrosvc.getPeriod(): whole seconds plus nanoseconds.
 */
public final class Duration implements org.omg.CORBA.portable.IDLEntity
{
  public int sec = (int)0;

  public int nanosec = (int)0;

  public Duration ()
  {
  } // ctor

  public Duration (int _sec, int _nanosec)
  {
    sec = _sec;
    nanosec = _nanosec;
  } // ctor

} // class Duration
