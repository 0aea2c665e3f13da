/*
 * Renders a local subscriber as HTML for the monitoring pages and builds its node in the monitor's
 * entity tree. report reads a path of segments starting at index pos. When at most one segment
 * remains, it describes the subscriber itself; when an "RE" segment and a hex reader id follow, it
 * hands the path to the matching reader's reporter. Readers are identified by
 * System.identityHashCode, which tree writes as eight hex digits and report parses back.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.PolicyReporter;
import com.quavivex.cafe.monitor.utils.Utils;

public class SubscriberImplReporter {

    public static String report(SubscriberImpl subscriber, String[] id, int pos) {
        // The subscriber page is shown when at most one segment is left from pos. For example, an
        // id of length 3 with pos 2 gives 3 <= 3.
        if(id.length <= pos + 1) {
            String report = "<h2>Subscriber</h2>";
            report += "<div class=\"local\">Local</div>";
            report += (subscriber.enabled ?
                    "<div class=\"enabled\">Enabled</div>" :
                    "<div class=\"disabled\">Disabled</div>");

            // The parent link rebuilds the path from the first pos-2 segments, each HTML-escaped.
            // With pos 2 or less the loop doesn't run and the href is empty.
            StringBuffer path = new StringBuffer();
            for(int i = 0; i < pos-2; i++) {
                path.append("/" + escapeHtml(id[i]));
            }

            report += "<div class=\"parent\"><a href=\"" + path.toString() + "\">parent</a></div>";

            report += "<h3>QoS</h3>";
            report += PolicyReporter.report(subscriber.qos);

            return report;
        } else {
            if(id[pos].equals("RE")) {
                // The segment after RE is parsed as hexadecimal to match the %08x form written by
                // tree. A non-numeric segment throws NumberFormatException.
                int readerident = Integer.parseInt(id[pos+1], 16);
                AbstractDataReader<?> reader = null;
                for(AbstractDataReader<?> r: subscriber.readers) {
                    // The first reader whose identity hash matches is used. Its reporter continues
                    // two segments further on, past RE and the id.
                    if(System.identityHashCode(r) == readerident) {
                        reader = r;
                        break;
                    }
                }
                if(reader != null) {
                    return DataReaderImplReporter.report(reader, id, pos+2);
                } else {
                    return "UNKNOWN READER";
                }
            } else {
                return "INVALID PATH";
            }
        }
    }

    /**
     * Escapes the five HTML-special characters so a path segment can't end the href attribute
     * early.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static Utils.TreeNode tree(SubscriberImpl subscriber) {
        // The node id is SU/ followed by the subscriber's identity hash in eight hex digits, for
        // example SU/0a1b2c3d.
        Utils.TreeNode result = new Utils.TreeNode("Subscriber",
                "treelabel",
                String.format("%s/%08x",
                        "SU",
                        System.identityHashCode(subscriber)),
                true,
                true,
                new Utils.TreeNode[0]);

        for(AbstractDataReader<?> dr: subscriber.readers) {
            result.addChild(DataReaderImplReporter.tree(dr));
        }

        return result;
    }


}
