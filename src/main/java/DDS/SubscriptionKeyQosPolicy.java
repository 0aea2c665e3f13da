/*
 * A flag choosing whether key_list applies, plus the list of key names, which stays null until it
 * is set.
 */
package DDS;

public final class SubscriptionKeyQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public boolean use_key_list = false;

  public String[] key_list = null;

  public SubscriptionKeyQosPolicy ()
  {
  } // ctor

  public SubscriptionKeyQosPolicy (boolean _use_key_list, String[] _key_list)
  {
    use_key_list = _use_key_list;
    key_list = _key_list;
  } // ctor

} // class SubscriptionKeyQosPolicy
