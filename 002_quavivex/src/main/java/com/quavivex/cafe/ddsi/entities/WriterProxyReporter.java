/*
 * Renders a writer proxy for the monitor: a leaf tree node linking to its page, and an HTML report
 * of its GUID and locators, with queue fill and per-sequence-number states added for reliable
 * proxies.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.monitor.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class WriterProxyReporter {

	/**
	 * Leaf node whose link is "PR/" followed by the URL form of the remote GUID.
	 */
	public static Utils.TreeNode tree(WriterProxy wp){
		return new Utils.TreeNode("WriterProxy","treelabel", "PR/"+Utils.guidToURL(wp.remoteGuid), true, new Utils.TreeNode[0]);
	}

	public static String report(WriterProxy wp, String[] id, int pos){

		String report = null;

		if (wp instanceof ReliableWriterProxy){
			// Only the reliable view gets an auto-refresh block built from id.
			report = "<h2>ReliableWriterProxy</h2>";
			report += Utils.autoRefresh(id);
		}
		else{
			report = "<h2>BestEffortWriterProxy</h2>";
		}

		// Insertion order is kept, so rows print in the order they are put.
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("GUID", "<span class=\"guid\">"+wp.remoteGuid.toString()+"</span>");
		properties.put("Multicast locators", Utils.locatorsList(wp.multicastLocatorList));
		properties.put("Unicast locators", Utils.locatorsList(wp.unicastLocatorList));

		if (wp instanceof ReliableWriterProxy){
			ReliableWriterProxy rwp = (ReliableWriterProxy)  wp;

			// Filled slots over capacity, for example "3/16", followed by a percent bar.
			properties.put("Out of order queue",
					rwp.outOfOrderChanges.size()+"/"+rwp.outOfOrderQueueSize+
					"&nbsp;&nbsp;&nbsp;-&nbsp;&nbsp;&nbsp;"+Utils.percentBar(rwp.outOfOrderChanges.size(), rwp.outOfOrderQueueSize));

			StringBuffer changes = new StringBuffer("<span class=\"scroll\" style=\"font-family: monospace;\">");
			changes.append(rwp.base+"|");
			for(long i=rwp.base; i<rwp.base+256; i++){
				if (!rwp.get_relevant(i))
					switch (rwp.get_status(i)) {
					case LOST:
						changes.append("L");
						break;
					case MISSING:
						changes.append("M");
						break;
					case RECEIVED:
						changes.append("R");
						break;
					default:
						changes.append("?");
						break;
					}
				else{
					changes.append("I");
				}
			}
			changes.append("</span>");
			properties.put("Changes state", changes.toString());
		}

		report += Utils.definitions(properties);


		return report;


	}


}
