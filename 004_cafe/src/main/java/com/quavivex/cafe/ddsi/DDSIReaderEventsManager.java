/*
 * Callbacks that report, per instance handle, subscription match and unmatch and changes of
 * liveliness to alive or not alive.
 */
package com.quavivex.cafe.ddsi;

public interface DDSIReaderEventsManager
{
   public void subscriptionMatch(DDSIInstanceHandle ih);
   public void subscriptionUnMatch(DDSIInstanceHandle ih);
   public void livelinessChangedAlive(DDSIInstanceHandle ih);
   public void livelinessChangedNotAlive(DDSIInstanceHandle ih);
}
