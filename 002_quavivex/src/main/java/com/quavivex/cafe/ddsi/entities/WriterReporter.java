/*
 * Renders HTML monitoring views of a writer: a tree node with one child per matched reader proxy,
 * and a detail page chosen by URL path segments. When the path goes past the writer, `report`
 * looks up the matched reader proxy by GUID and hands the remaining segments to
 * ReaderProxyReporter. Topic and type names are HTML-escaped before display.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.monitor.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class WriterReporter {
	
	/**
	 * The node links to "WR/" plus the writer GUID, and its children follow the iteration order of
	 * matched_readers.
	 */
	public static Utils.TreeNode tree(Writer w){
		Utils.TreeNode reader = new Utils.TreeNode(
				"Writer [" + escapeHtml(w.topic.getTopicName()) + " &lt;" + escapeHtml(w.topic.getTypeName()) + "&gt;]",
				"treelabel",
				"WR/" + Utils.guidToURL(w.guid_t),
				true,
				new Utils.TreeNode[0]
		);
		for(ReaderProxy rp: w.matched_readers.values())
			reader.addChild(ReaderProxyReporter.tree(rp));
		return reader;
	}
	
	/**
	 * id holds the path segments and pos is the first one not yet consumed; when none remain, the
	 * writer's own page is built.
	 */
	public static String report(Writer w, String[] id, int pos){
		if(id.length <= pos){
			String report;
			// Only reliable writers get the auto-refresh header.
			if(w instanceof StatefulReliableWriter){
				report = Utils.autoRefresh(id);
			}
			else {
				report = "";
			}
			report += "<h3>Protocol</h3>";
			// LinkedHashMap keeps insertion order, so the definitions render in the order put.
			Map<String, String> properties = new LinkedHashMap<String, String>();
			properties.put("GUID", "<span class=\"guid\">" + w.guid_t + "</span>");
			properties.put("Topic", escapeHtml(w.topic.getTopicName()) + " &lt;" + escapeHtml(w.topic.getTypeName()) + "&gt;");
			if(w instanceof StatefulReliableWriter){
				properties.put("Type", "StatefulReliableWriter");
				properties.put("HeartBeat sender", ((StatefulReliableWriter)w).heartbeatSender.task != null ? "Active" : "Inactive");
				properties.put("HeartBeat count", "" + ((StatefulReliableWriter)w).heartbeatCount);
				properties.put("Reliability queues", ((StatefulReliableWriter)w).fullReliabilityQueue ? "Full" : "Not full");
			}	else
				properties.put("Type", "StatefulBestEffortWriter");
			report += Utils.definitions(properties);
			report += "<h3>Proxies</h3>";
			Collection<String> proxies = new ArrayList<String>(w.matched_readers.size());
			StringBuffer path = new StringBuffer();
			// For id {"a","b"} the path is "/a/b", giving proxy links such as "/a/b/PR/<guid>".
			for(int i=0; i < id.length; i++)
				path.append("/" + id[i]);
			for(ReaderProxy rp: w.matched_readers.values())
				proxies.add("<a href=\"" + escapeHtml(path.toString()) 
						+ "/" + "PR" 
						+ "/" + Utils.guidToURL(rp.remoteGuid)
						+ "\">Reader proxy" +  "</a>");
			report += Utils.list(proxies);
			return report;
		}
		// id[pos] holds the "PR" segment from those links and is skipped; the proxy reporter
		// continues at pos+2.
		GUID_t remoteGuid = Utils.URLToGuid(id[pos+1]);
		ReaderProxy proxy = w.matched_readers.get(remoteGuid);
		if(proxy!=null)
			return ReaderProxyReporter.report(proxy, id, pos + 2);
		else
			return "Unknown proxy" + remoteGuid;
	}

	/**
	 * Null becomes the text "null".
	 */
	private static String escapeHtml(String s){
		if(s == null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
