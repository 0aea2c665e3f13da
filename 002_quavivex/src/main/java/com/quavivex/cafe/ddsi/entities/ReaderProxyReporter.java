/*
 * Builds HTML views of a reader proxy for a monitoring page. tree gives the navigation node, keyed
 * by a path made from the remote GUID, and report renders a heading plus a property table.
 * Reliable proxies also get an auto-refresh element and queue statistics; every other proxy is
 * labelled BestEffortReaderProxy.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.monitor.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReaderProxyReporter {

	public static Utils.TreeNode tree(ReaderProxy rp) {
		return new Utils.TreeNode(
				"ReaderProxy",
				"treelabel",
				"PR/" + Utils.guidToURL(rp.remoteGuid),
				true
		);
	}
	
	public static String report(ReaderProxy rp, String[] id, int pos) {
		
		String report = null;
		
		if(rp instanceof ReliableReaderProxy) {
			report = "<h2>ReliableReaderProxy</h2>";
			report += Utils.autoRefresh(id);
		}
		else
			report = "<h2>BestEffortReaderProxy</h2>";
		
		
		// LinkedHashMap keeps insertion order, so rows appear in the order they are put.
		Map<String, String> properties = new LinkedHashMap<String, String>();
		
		properties.put("GUID", "<span class=\"guid\">"
							+ rp.remoteGuid.toString()
							+ "</span>");
		
		properties.put("Multicast locators", Utils.locatorsList(rp.multicastLocatorList));
		properties.put("Unicast locators", Utils.locatorsList(rp.unicastLocatorList));
		
		// ReliableReaderProxy members
		if(rp instanceof ReliableReaderProxy) {
			ReliableReaderProxy rrp = (ReliableReaderProxy) rp;
			// Example: 3 unacked changes in a queue of size 10 show as 3/10 beside a percent bar.
			properties.put("Reliability queue",
					rrp.unacked_changes.size() + "/" + rrp.reliabilityQueueSize
					+ "&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;"
					+ Utils.percentBar(rrp.unacked_changes.size(), rrp.reliabilityQueueSize));
			properties.put("Requested changes", "" + rrp.requested_changes.size());
			properties.put("Requested fragments", "" + rrp.requested_fragments.size());
		}
		
		report += Utils.definitions(properties);
		
		return report;
	}
}
