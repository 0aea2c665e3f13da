package DDS;

/**
 * Four instances exist, one per kind 0 to 3; the constructor is private, so values outside 0 to 3
 * cannot occur.
 */
public final class DurabilityQosPolicyKind
    implements org.omg.CORBA.portable.IDLEntity
{
    private int __value;
    private static int __size = 4;
    /**
     * __array must be declared before the constants, because each constructor stores itself into it
     * during static initialization.
     */
    private static DurabilityQosPolicyKind __array[] = new DurabilityQosPolicyKind[__size];

    public static final int _VOLATILE_DURABILITY_QOS = 0;
    public static final DurabilityQosPolicyKind VOLATILE_DURABILITY_QOS = new DurabilityQosPolicyKind(_VOLATILE_DURABILITY_QOS);
    public static final int _TRANSIENT_LOCAL_DURABILITY_QOS = 1;
    public static final DurabilityQosPolicyKind TRANSIENT_LOCAL_DURABILITY_QOS = new DurabilityQosPolicyKind(_TRANSIENT_LOCAL_DURABILITY_QOS);
    public static final int _TRANSIENT_DURABILITY_QOS = 2;
    public static final DurabilityQosPolicyKind TRANSIENT_DURABILITY_QOS = new DurabilityQosPolicyKind(_TRANSIENT_DURABILITY_QOS);
    public static final int _PERSISTENT_DURABILITY_QOS = 3;
    public static final DurabilityQosPolicyKind PERSISTENT_DURABILITY_QOS = new DurabilityQosPolicyKind(_PERSISTENT_DURABILITY_QOS);

    public final int value ()
    {
        return __value;
    }

    /**
     * Accepts only 0 to 3. For example, from_int(4) or from_int(-1) throws BAD_PARAM.
     */
    public static DurabilityQosPolicyKind from_int (int value)
    {
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM ();
    }

    private DurabilityQosPolicyKind (int value)
    {
        __value = value;
        __array[__value] = this;
    }
}
