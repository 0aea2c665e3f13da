package dds.qos;

/**
 * Four instances exist, ZERO and 1 to 3; the constructor is private, so values outside 0 to 3
 * cannot occur.
 */
public final class IntEnum
    implements org.omg.CORBA.portable.IDLEntity
{
    private int __value;
    private static int __size = 4;
    /**
     * __array must be declared before ZERO, because the constructor of ZERO stores itself into it
     * during static initialization.
     */
    private static IntEnum __array[] = new IntEnum[__size];

    public static final IntEnum ZERO = new IntEnum(0);

    /**
     * The constructor registers each instance in __array, so these unreferenced objects are what
     * from_int(1) to from_int(3) return.
     */
    static
    {
        new IntEnum(1);
        new IntEnum(2);
        new IntEnum(3);
    }

    public final int value ()
    {
        return __value;
    }

    /**
     * Accepts only 0 to 3. For example, from_int(4) or from_int(-1) throws BAD_PARAM.
     */
    public static IntEnum from_int (int value)
    {
        if (value >= 0 && value < __size)
            return __array[value];
        else
            throw new org.omg.CORBA.BAD_PARAM ();
    }

    private IntEnum (int value)
    {
        __value = value;
        __array[__value] = this;
    }
}
