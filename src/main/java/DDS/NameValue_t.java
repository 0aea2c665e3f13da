package DDS;

/**
 * Protocol extension: a name with opaque bytes.
 */
public final class NameValue_t implements org.omg.CORBA.portable.IDLEntity
{
  public String name = null;

  public byte[] value = null;

  public NameValue_t ()
  {
  } // ctor

  public NameValue_t (String _name, byte[] _value)
  {
    name = _name;
    value = _value;
  } // ctor

} // class NameValue_t
