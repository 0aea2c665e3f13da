/*
 * Empty package-private class with no members or behavior.
 */
package com.quavivex.cafe.ddsi.entities;

final class Placeholder {
}
