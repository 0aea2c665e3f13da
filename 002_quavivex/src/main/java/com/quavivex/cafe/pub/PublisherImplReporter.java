/*
 * Renders an HTML status page for a publisher by walking the id path from pos. When the path ends,
 * it emits the enabled state, a parent link and the QoS. A "WR" segment picks a writer by the hex
 * identity hash in the next segment and hands off to the writer reporter. tree builds a navigation
 * node with one child per writer.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.core.PolicyReporter;
import com.quavivex.cafe.monitor.utils.Utils;

public class PublisherImplReporter {

	
	public static String report(PublisherImpl publisher,
			String [] id,
			int pos) {
		if (id.length<=pos) {
			String report = "<h2>Publisher</h2>";
			report += "<div class=\"local\">Local</div>";
			report += (publisher.enabled ?
					"<div class=\"enabled\">Enabled</div>" :
					"<div class=\"disabled\">Disabled</div>");
			StringBuffer path = new StringBuffer();
			// The parent link is rebuilt from the first pos-2 segments. For example, with ids
			// DP,1a,PU,2b and pos 4, it yields "/DP/1a".
			for (int i=0; i<pos-2; i++) {
				path.append("/"+id[i]);
			}
			report += "<div class=\"parent\"><a href=\""+path.toString()+"\">parent</a></div>";
			report += "<h3>QoS</h3>";
			report += PolicyReporter.report(publisher.qos);
			return report;
		}
		if (id[pos].equals("WR")) {
			// The segment is read as base 16 so it matches System.identityHashCode of a writer.
			int writerident = Integer.parseInt(id[pos+1],16);
			DataWriterImpl<?> writer = null;
			for (DataWriterImpl<?> w : publisher.writers) {
				if (System.identityHashCode(w)==writerident) {
					writer = w;
					break;
				}
			}
			if (writer!=null) {
				return DataWriterImplReporter.report(writer, id, pos+2);
			}
			return "UNKNOWN WRITER";
		} else {
			return "INVALID PATH";
		}
	}

	public static Utils.TreeNode tree(PublisherImpl publisher) {
		Utils.TreeNode result = new Utils.TreeNode("Publisher", "treelabel", String.format("%s/%08x", "PU", System.identityHashCode(publisher)), true, true, new Utils.TreeNode[0]);
		
		for (DataWriterImpl<?> dw : publisher.writers) {
			result.addChild(DataWriterImplReporter.tree(dw));
		}
		
		return result;
	}
	
}
