/*
 * Declares another empty package-private class, holding no fields or methods.
 */
package com.quavivex.cafe.sub;

final class ReservedPlaceholder {
}
