/*
 * Holds reader-side lifecycle settings: two autopurge delays as Duration_t, two flags and an
 * invalid-sample visibility policy. The no-argument constructor leaves the three object fields
 * null and both flags false, so callers fill them in before marshalling.
 */
package DDS;

public final class ReaderDataLifecycleQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public Duration_t autopurge_nowriter_samples_delay = null;

  public Duration_t autopurge_disposed_samples_delay = null;

  public boolean autopurge_dispose_all = false;

  public boolean enable_invalid_samples = false;

  public InvalidSampleVisibilityQosPolicy invalid_sample_visibility = null;

  public ReaderDataLifecycleQosPolicy ()
  {
  } // ctor

  /**
   * Stores the given references as they are, so the Duration_t objects stay shared with the
   * caller.
   */
  public ReaderDataLifecycleQosPolicy (Duration_t _autopurge_nowriter_samples_delay, Duration_t _autopurge_disposed_samples_delay, boolean _autopurge_dispose_all, boolean _enable_invalid_samples, InvalidSampleVisibilityQosPolicy _invalid_sample_visibility)
  {
    autopurge_nowriter_samples_delay = _autopurge_nowriter_samples_delay;
    autopurge_disposed_samples_delay = _autopurge_disposed_samples_delay;
    autopurge_dispose_all = _autopurge_dispose_all;
    enable_invalid_samples = _enable_invalid_samples;
    invalid_sample_visibility = _invalid_sample_visibility;
  } // ctor

} // class ReaderDataLifecycleQosPolicy
