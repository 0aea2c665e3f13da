/*
 * Represents a remote reader through the WriterEntity base, which holds its GUID, unicast and
 * multicast locators and discovered parameters. Every overridden method does nothing and returns a
 * fixed value, so this proxy tracks no changes or acknowledgements.
 */
package com.quavivex.cafe.ddsi.entities;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

import com.quavivex.cafe.ddsi.entities.data.DataFragment;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

public final class RemoteReaderProxy extends WriterEntity {
  public RemoteReaderProxy(Guid guid, Locator[] unicastLocators, Locator[] multicastLocators,
      TLongObjectMap<PidValue<?>> parameters) {
    super(unicastLocators, multicastLocators, parameters, guid);
  }

  /**
   * Returns null rather than an empty set, so callers must check for null; getPendingIds,
   * getChange and getMatchedReaders do the same.
   */
  @Override
  public final TLongSet getSeqNumbers() {
    return null;
  }
  
  @Override
  public final void acknowledgeChanges(long[] sequenceId) {
    return;
  }
  
  @Override
  public final void sendHeartbeat() {
    return;
  }

  @Override
  public final void addChange(CacheChange change) throws TimeoutException {
    return;
  }

  @Override
  public final void removeChange(long sequenceNumber) {
    return;
  }

  @Override
  public final long[] getPendingIds() {
    return null;
  }

  /**
   * Reports every sequence number as present, so a check against this proxy never finds a missing
   * change.
   */
  @Override
  public final boolean hasChange(long sequenceNumber) {
    return true;
  }

  @Override
  public final CacheChange getChange(Long sequenceNumber) {
    return null;
  }

  @Override
  public final Set<DataFragment> getMatchedReaders() {
    return null;
  }

  /**
   * Always reports not running, and getLastSequenceNumber always reports 0.
   */
  @Override
  public final boolean isRunning() {
    return false;
  }

  @Override
  public final long getLastSequenceNumber() {
    return 0;
  }
}
