package dds.qos;

public final class VendorId
    implements org.omg.CORBA.portable.IDLEntity
{
    /**
     * Stored as given, without a copy, and left null by the no-arg constructor.
     */
    public byte[] vendorId = null;

    public VendorId ()
    {
    }

    public VendorId (byte[] _vendorId)
    {
        vendorId = _vendorId;
    }
}
