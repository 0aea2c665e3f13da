/*
 * Wraps one signed 32-bit transport priority; the no-argument constructor leaves it at 0.
 */
package DDS;

public final class TransportPriorityQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public int value = (int)0;

  public TransportPriorityQosPolicy ()
  {
  } // ctor

  public TransportPriorityQosPolicy (int _value)
  {
    value = _value;
  } // ctor

} // class TransportPriorityQosPolicy
