package com.quavivex.cafe.ddsi.utils;

public final class LoggerUtils {

  /**
   * Get the deepest cause of an <tt>Exception</tt> chain.
   * 
   * @param e
   *          The Exception for which we want to get the first cause.
   * @return The first {@link Throwable} that created <tt>e</tt>. If <tt>e</tt> has no nested
   *         causes, <tt>e</tt> itself is returned.
   */
  public static Throwable getFirstExceptionCause(Throwable e) {
    // Follows getCause until it is null; e itself must not be null.
    if (e.getCause() != null)
      return getFirstExceptionCause(e.getCause());
    else
      return e;
  }

}
