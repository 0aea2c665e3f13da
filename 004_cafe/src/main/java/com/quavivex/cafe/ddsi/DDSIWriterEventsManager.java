/*
 * Callbacks reporting publication match and unmatch for an instance handle.
 */
package com.quavivex.cafe.ddsi;

public interface DDSIWriterEventsManager
{
   public void publicationMatch(DDSIInstanceHandle ih);
   public void publicationUnMatch(DDSIInstanceHandle ih);
}
