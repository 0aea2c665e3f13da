/*
 * Renders a DataWriter for an HTML monitoring page and builds its tree node. When the id path
 * stops at this writer, report writes a heading with the topic and type names, the local and
 * enabled badges, a parent link, the QoS and the DDSI writer report. For a deeper path it hands
 * off to WriterReporter. Topic names, type names and path segments are HTML-escaped.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.core.PolicyReporter;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.WriterReporter;
import com.quavivex.cafe.monitor.utils.Utils;

public class DataWriterImplReporter {
	public static String report(final DataWriterImpl<?> dw, final String[] id,
			final int pos) {
		// id.length <= pos means the requested path ends at this writer; longer paths address
		// something inside the DDSI writer.
		if (id.length <= pos) {
			String report = "";
			report += "<h2>DataWriter" + " [" + escapeHtml(dw.topic.getName()) + " &lt;"
					+ escapeHtml(dw.topic.getTypeName()) + "&gt;]" + "</h2>";
			report += "<div class=\"local\">Local</div>";
			report += dw.enabled ? "<div class=\"enabled\">Enabled</div>"
					: "<div class=\"disabled\">Disabled</div>";

			final StringBuffer path = new StringBuffer();
			// The parent link keeps the first pos-2 segments, e.g. id [a,b,c,d] with pos 4 gives
			// "/a/b".
			for (int i = 0; i < pos - 2; i++) {
				path.append("/" + escapeHtml(id[i]));
			}
			report += "<div class=\"parent\"><a href=\"" + path.toString()
					+ "\">parent</a></div>";
			report += "<h3>QoS</h3>";
			report += PolicyReporter.report(dw.qos);

			report += WriterReporter.report((Writer) dw.ddsiWriter, id, pos);

			return report;
		} else {
			return WriterReporter.report((Writer) dw.ddsiWriter, id, pos);
		}
	}

	public static Utils.TreeNode tree(final DataWriterImpl<?> dw) {

		// The node id is "WR/" plus the identity hash as eight hex digits, e.g. identity hash 255
		// gives "WR/000000ff".
		return new Utils.TreeNode("DataWriter" + " ["
				+ escapeHtml(dw.topic.getName()) + " &lt;" + escapeHtml(dw.topic.getTypeName())
				+ "&gt;]", "treelabel", String.format("%s/%08x", "WR",
				System.identityHashCode(dw)), true, new Utils.TreeNode[]{});
	}

	private static String escapeHtml(final String s) {
		// A null string is shown as the text "null"; only &, <, >, " and ' are replaced by
		// entities.
		if (s == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c);
			}
		}
		return sb.toString();
	}

}
