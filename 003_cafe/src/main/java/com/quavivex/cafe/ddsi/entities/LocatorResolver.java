package com.quavivex.cafe.ddsi.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

public final class LocatorResolver implements LocatorProvider {

  private static final Logger LOG = LoggerHolder.LOCATOR_LOGGER;
  private NetworkInterfaceSelector selector;
  
  
  /**
   * Leaves the selector null, so entities without multicast use their first unicast locator.
   */
  public LocatorResolver() {}
  
  public LocatorResolver(NetworkInterfaceSelector selector) {
    this.selector = selector;
  }

  /**
   * This method resolves the locators of a collection of remote
   * entities. A single entity is reached through its first unicast
   * locator, otherwise its first multicast locator. For several
   * entities the following rules apply to each of them:
   * 
   * 1) If a multicast locator is known use that, otherwise
   * 2) If a unicast locator is known use that (picked by the
   * selector when one is set), otherwise
   * 3) complain, but do not crash.
   */
  @Override
  public final Collection<Locator> resolveLocators(Collection<? extends RemoteEntity> collection) {
    // The single-entity path prefers unicast, the reverse of the multi-entity path, and yields at
    // most one locator. An empty collection falls through to the else branch and returns an empty
    // set.
    if (collection.size() == 1) {
      Collection<Locator> ret = new ArrayList<Locator>(1);
      RemoteEntity e;
      if ((e = collection.iterator().next()).unicastLocatorList != null && 
          e.unicastLocatorList.length > 0) ret.add(e.unicastLocatorList[0]);
      else if (e.multicastLocatorList != null && e.multicastLocatorList.length > 0)
        ret.add(e.multicastLocatorList[0]);
      else if (LOG.isWarnEnabled()) {
        if (e instanceof WriterEntity) LOG.debug("Don't have any locator for remote Reader {}", e.remoteGuid);
        else if (e instanceof RemoteEndpoint) LOG.debug("Don't have any locator for remote Writer {}", e.remoteGuid);
        else LOG.debug("Don't have any locator for remote Entity {}", e.remoteGuid);
      }
      return ret;
    }
    else {
      // A set, so entities sharing a locator contribute it once, by Locator equality. An entity
      // with no locator is skipped, so the result can be smaller than the collection.
      Collection<Locator> ret = new HashSet<Locator>();
      RemoteEntity e;
      for (RemoteEntity re : collection) {
        if ((e = re).multicastLocatorList != null && e.multicastLocatorList.length > 0) ret.add(e.multicastLocatorList[0]);
        else if (e.unicastLocatorList != null && e.unicastLocatorList.length > 0){
          // With a selector, the entity chooses among its unicast locators through selectLocator.
          if(selector != null){
            ret.add(e.selectLocator(selector));
          }
          else{
            ret.add(e.unicastLocatorList[0]);
          }
        }
        else if (LOG.isWarnEnabled()) {
          if (e instanceof WriterEntity) LOG.debug("Don't have any locator for remote Reader {}", e.remoteGuid);
          else if (e instanceof RemoteEndpoint) LOG.debug("Don't have any locator for remote Writer {}", e.remoteGuid);
          else LOG.debug("Don't have any locator for remote Entity {}", e.remoteGuid);
        }
      }
      return ret;
    }
  }
}
