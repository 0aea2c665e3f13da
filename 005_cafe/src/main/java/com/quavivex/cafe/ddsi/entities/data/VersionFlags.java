/*
 * Public mutable holder for version, flags and an internals string, initialised to -1, -1 and
 * null.
 */
package com.quavivex.cafe.ddsi.entities.data;

public final class VersionFlags {
   public long version = -1L;
   public long flags = -1L;
   public String internals = null;

   public VersionFlags() {
   }
}
