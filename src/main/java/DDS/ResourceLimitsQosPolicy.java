/*
 * Three signed 32-bit limits: on samples, on instances and on samples per instance. The
 * no-argument constructor sets each one to 0, not to the unlimited marker.
 */
package DDS;

/**
 * A value of -1 means unlimited.
 */
public final class ResourceLimitsQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public int max_samples = (int)0;

  public int max_instances = (int)0;

  public int max_samples_per_instance = (int)0;

  public ResourceLimitsQosPolicy ()
  {
  } // ctor

  public ResourceLimitsQosPolicy (int _max_samples, int _max_instances, int _max_samples_per_instance)
  {
    max_samples = _max_samples;
    max_instances = _max_instances;
    max_samples_per_instance = _max_samples_per_instance;
  } // ctor

} // class ResourceLimitsQosPolicy
