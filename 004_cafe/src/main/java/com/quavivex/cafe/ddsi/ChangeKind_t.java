/*
 * States whether a change keeps an instance alive or disposes it, unregisters it, or both.
 */
package com.quavivex.cafe.ddsi;

public enum ChangeKind_t
{
    ALIVE,
    NOT_ALIVE_DISPOSED,
    NOT_ALIVE_UNREGISTERED,
    NOT_ALIVE_DISPOSED_UNREGISTERED
}
