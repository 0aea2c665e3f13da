/*
 * Declares an empty package-private final class with no members or behavior.
 */
package com.quavivex.cafe.ddsi.entities;

final class EmptyPlaceholder {
}
