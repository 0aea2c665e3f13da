/*
 * Wraps the vendor id bytes that DurabilityVersion_t carries.
 */
package DDS;

public final class VendorId_t
    implements org.omg.CORBA.portable.IDLEntity
{
    public byte[] vendorId = null;

    public VendorId_t ()
    {
    }

    public VendorId_t (byte[] _vendorId)
    {
        // Keeps the caller's array itself, not a copy.
        vendorId = _vendorId;
    }
}
