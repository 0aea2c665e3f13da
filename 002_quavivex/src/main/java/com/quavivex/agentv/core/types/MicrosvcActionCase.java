/*
 * Tagged union carrying either a StartMicrosvc or a StopMicrosvc, chosen by a MicrosvcActionKind
 * discriminator. Setters record the discriminator and mark the union as set. Getters throw
 * BAD_OPERATION if nothing has been set yet, or if the stored discriminator selects the other
 * branch.
 */
package com.quavivex.agentv.core.types;

public final class MicrosvcActionCase implements org.omg.CORBA.portable.IDLEntity
{
  private StartMicrosvc ___start;
  private StopMicrosvc ___stop;
  private MicrosvcActionKind __discriminator;
  /**
   * Stays true until the first setter runs, so every getter on a fresh instance throws.
   */
  private boolean __uninitialized = true;

  public MicrosvcActionKind discriminator ()
  {
    if (__uninitialized)
      throw new org.omg.CORBA.BAD_OPERATION ();
    return __discriminator;
  } // discriminator

  public StartMicrosvc start ()
  {
    if (__uninitialized)
      throw new org.omg.CORBA.BAD_OPERATION ();
    verifystart (__discriminator);
    return ___start;
  } // start

  /**
   * Setting this branch does not clear ___stop. Only the discriminator decides which getter
   * succeeds, and stop() now throws.
   */
  public void start (StartMicrosvc value)
  {
    __discriminator = MicrosvcActionKind.A_START;
    ___start = value;
    __uninitialized = false;
  } // start

  /**
   * Rejects any discriminator other than A_START before touching any field, so a failed call
   * leaves the union unchanged.
   */
  public void start (MicrosvcActionKind discriminator, StartMicrosvc value)
  {
    verifystart (discriminator);
    __discriminator = discriminator;
    ___start = value;
    __uninitialized = false;
  } // start

  private void verifystart (MicrosvcActionKind discriminator)
  {
    if (discriminator != MicrosvcActionKind.A_START)
      throw new org.omg.CORBA.BAD_OPERATION ();
  } // verifystart

  public StopMicrosvc stop ()
  {
    if (__uninitialized)
      throw new org.omg.CORBA.BAD_OPERATION ();
    verifystop (__discriminator);
    return ___stop;
  } // stop

  public void stop (StopMicrosvc value)
  {
    __discriminator = MicrosvcActionKind.A_STOP;
    ___stop = value;
    __uninitialized = false;
  } // stop

  /**
   * Same check for the stop branch: passing A_START throws BAD_OPERATION and nothing is stored.
   */
  public void stop (MicrosvcActionKind discriminator, StopMicrosvc value)
  {
    verifystop (discriminator);
    __discriminator = discriminator;
    ___stop = value;
    __uninitialized = false;
  } // stop

  private void verifystop (MicrosvcActionKind discriminator)
  {
    if (discriminator != MicrosvcActionKind.A_STOP)
      throw new org.omg.CORBA.BAD_OPERATION ();
  } // verifystop

} // class MicrosvcActionCase
