/*
 * Lists four sample states; copyValues returns a new array each call, and fromName finds a state
 * by its exact name.
 */
package com.quavivex.cafe.ddsi.entities.struct;

public enum SampleState2 {
  LOST, MISSING, RECEIVED, UNKNOWN;

  public static SampleState2[] copyValues() {
    return values().clone();
  }

  private static SampleState2 fromName(final String name) {
    return Enum.valueOf(SampleState2.class, name);
  }
}
