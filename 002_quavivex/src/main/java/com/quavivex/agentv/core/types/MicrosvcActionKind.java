/*
 * Enum-style class with exactly two shared instances, A_START = 0 and A_STOP = 1. Each constructor
 * call registers its instance in __array at its value.
 */
package com.quavivex.agentv.core.types;

public class MicrosvcActionKind implements org.omg.CORBA.portable.IDLEntity
{
  private int __value;
  private static int __size = 2;
  /**
   * Declared before the constants so the array exists when their constructors run, because static
   * initializers run in text order.
   */
  private static MicrosvcActionKind[] __array = new MicrosvcActionKind [__size];

  public static final int _A_START = 0;
  public static final MicrosvcActionKind A_START = new MicrosvcActionKind (_A_START);
  public static final int _A_STOP = 1;
  public static final MicrosvcActionKind A_STOP = new MicrosvcActionKind (_A_STOP);

  public int value ()
  {
    return __value;
  }

  /**
   * Example: from_int(1) returns A_STOP, while -1 or 2 throws BAD_PARAM.
   */
  public static MicrosvcActionKind from_int (int value)
  {
    if (value >= 0 && value < __size)
      return __array[value];
    else
      throw new org.omg.CORBA.BAD_PARAM ();
  }

  protected MicrosvcActionKind (int value)
  {
    __value = value;
    __array[__value] = this;
  }
}
