/*
 * Wraps an opaque byte array, which is null until set and is held by reference.
 */
package DDS;

public final class UserDataQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public byte[] value = null;

  public UserDataQosPolicy ()
  {
  } // ctor

  public UserDataQosPolicy (byte[] _value)
  {
    value = _value;
  } // ctor

} // class UserDataQosPolicy
