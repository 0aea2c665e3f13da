package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListReporter;
import com.quavivex.cafe.monitor.utils.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders discovered remote Readers held by a WritersManager as a tree node and as an HTML page.
 */
public class WritersManagerReporter {

	/**
	 * Builds the tree of the remote Readers discovered for a participant prefix
	 * 
	 * @param wm : the WritersManager holding the discovered Readers
	 * @param prefix : the GUID prefix of the participant
	 * @return : the tree node listing the Readers
	 */
	public static Utils.TreeNode tree(WritersManager wm, byte[] prefix) {
		// Lists only readers whose GUID prefix equals the given prefix. Topic and type names are
		// escaped because they come from the network.
		Utils.TreeNode readers = new Utils.TreeNode("Readers","RE",false, false);
		for(SEDPdiscoveredReaderData data : wm.remote_readers.values()) {
			if (Arrays.equals(prefix, data.remoteGuid.getGuidPrefix())) {
				readers.addChild(new Utils.TreeNode("DataReader ["+escape(data.topic_name)+" &lt;"+escape(data.type_name)+"&gt;]","treelabel",Utils.guidToURL(data.remoteGuid),true));
			}
		}
		return readers;
	}

	/**
	 * Builds the HTML report of a discovered remote Reader
	 * 
	 * @param wm : the WritersManager holding the discovered Readers
	 * @param id : the path elements of the request
	 * @param pos : the index of the Reader GUID in the path
	 * @return : the HTML report
	 */
	public static String report(WritersManager wm, String[] id, int pos) {
		// Linear scan over all discovered readers. An unknown GUID yields a plain text message
		// instead of HTML.
		GUID_t remoteGuid = Utils.URLToGuid(id[pos]);
		for(SEDPdiscoveredReaderData data : wm.remote_readers.values()) {
			if (data.remoteGuid.equals(remoteGuid)) {
				String report = "";
				report += "<h2>DataReader [" + escape(data.topic_name)+" &lt;"+escape(data.type_name)+"&gt;]</h2>";
				report += "<div class=\"discovered\">Discovered</div>";
				// Readers sharing the local participant's GUID prefix are shown as collocated.
				if (Arrays.equals(data.remoteGuid.getGuidPrefix(), wm.participant.guid_t.getGuidPrefix())) {
					report += "<div class=\"collocated\">Collocated</div>";
				} else {
					report += "<div class=\"distant\">Distant</div>";
				}
				Map<String,String> properties = new LinkedHashMap<String, String>();
				properties.put("GUID",  "<span class=\"guid\">"+data.remoteGuid+"</span>");
				properties.put("Topic",  escape(data.topic_name)+" &lt;"+escape(data.type_name)+"&gt;");
				properties.put("Specific multicast locators",  Utils.locatorsList(data.multicastLocatorList));
				properties.put("Specific unicast locators",  Utils.locatorsList(data.unicastLocatorList));
				report += Utils.definitions(properties);
				report += "<h3>QoS</h3>";
				report += ParameterListReporter.statusReport(data.QoS);
				return report;
			}
		}
		return "Unknown reader : "+remoteGuid;
	}

	// escapes names received from the network before putting them in HTML
	private static String escape(String s) {
		// Null stays null and appears as "null" once concatenated.
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first so entities produced by the later replacements are not
		// escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
