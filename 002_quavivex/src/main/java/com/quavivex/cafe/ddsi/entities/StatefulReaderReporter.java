/*
 * Renders monitoring views of a reader as HTML for a web page. tree builds a navigation node for
 * the reader with one child per matched writer proxy. report walks a URL path split into segments
 * in id: when pos is past the end it emits the reader's own page, with protocol properties and
 * links to each writer proxy. Otherwise it reads a proxy GUID from the segment after pos and
 * delegates to WriterProxyReporter at pos + 2. Reliable readers also get auto-refresh and their
 * AckNack and NackFrag counters.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.monitor.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatefulReaderReporter {
    public static Utils.TreeNode tree(final Reader sr) {
        Utils.TreeNode reader = new Utils.TreeNode("Reader [" + sr.topic.getTopicName()
                + " &lt;" + sr.topic.getTypeName() + "&gt;]", "treelabel",
                "RE/" + Utils.guidToURL(sr.guid_t), true, new Utils.TreeNode[0]);

        for (WriterProxy proxy : sr.matched_writers.values()) {
            reader.addChild(WriterProxyReporter.tree(proxy));
        }
        return reader;
    }

    public static String report(final Reader sr, String[] id, int pos) {
        // pos at or beyond the last segment means the path ends at this reader, so its own page is
        // built.
        if (id.length <= pos) {
            String report = "";
            if (sr instanceof StatefulReliableReader) {
                report = Utils.autoRefresh(id);
            }
            report += "<h3>Protocol</h3>";
            // Insertion order is kept, so definitions list GUID, Topic, Type and then any counters
            // in that order.
            Map<String, String> properties = new LinkedHashMap<String, String>();
            properties.put("GUID", "<span class=\"guid\">" + sr.guid_t
                    + "</span>");
            properties.put("Topic", sr.topic.getTopicName() + " &lt;"
                    + sr.topic.getTypeName() + "&gt;");
            if (sr instanceof StatefulReliableReader) {
                properties.put("Type", "StatefulReliableReader");
                properties.put("AckNack count", ((StatefulReliableReader) sr).acknackCount + "");
                properties.put("NackFrag count", ((StatefulReliableReader) sr).nackFragCount + "");

            } else {
                properties.put("Type", "StatefulBestEffortReader");
            }
            report += Utils.definitions(properties);

            report += "<h3>Proxies</h3>";
            Collection<String> proxies = new ArrayList<String>(sr.matched_writers.size());
            StringBuffer path = new StringBuffer();
            // Rebuilds the current page's path from all segments, each escaped. For example, id
            // {"RE","x"} gives "/RE/x", and each proxy link becomes "/RE/x/PR/<guid>".
            for (int i = 0; i < id.length; i++) {
                path.append("/" + escapeHtml(id[i]));
            }
            for (WriterProxy wp : sr.matched_writers.values()) {
                proxies.add("<a href=\"" + path.toString() + "/" + "PR" + "/"
                        + Utils.guidToURL(wp.remoteGuid)
                        + "\">Writer proxy</a>");
            }
            report += Utils.list(proxies);
            return report;
        } else {
            // Segment pos holds the "PR" marker written by those links and is not checked; segment
            // pos + 1 is decoded as the GUID.
            GUID_t remoteGuid = Utils.URLToGuid(id[pos + 1]);
            WriterProxy proxy = sr.matched_writers.get(remoteGuid);
            if (proxy != null) {
                return WriterProxyReporter.report(proxy, id, pos + 2);
            }
            // With no matched writer for that GUID, a plain message is returned instead of a proxy
            // page.
            return "Unknown proxy" + remoteGuid;
        }
    }

    /**
     * Null yields an empty string; the five HTML-special characters are replaced, e.g. a<b becomes
     * a&lt;b.
     */
    private static String escapeHtml(final String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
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
