/*
 * Pairs a share name string, null by default, with an enable flag, false by default.
 */
package DDS;

public final class ShareQosPolicy implements org.omg.CORBA.portable.IDLEntity
{
  public String name = null;

  public boolean enable = false;

  public ShareQosPolicy ()
  {
  } // ctor

  public ShareQosPolicy (String _name, boolean _enable)
  {
    name = _name;
    enable = _enable;
  } // ctor

} // class ShareQosPolicy
