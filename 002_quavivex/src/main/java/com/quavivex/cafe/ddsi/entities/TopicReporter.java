/*
 * Builds monitor HTML for a topic. tree() joins local writers and readers of the participant with
 * remotetree()'s remote ones learned through SEDP discovery. report() renders the topic name, type
 * name and key kind as a definitions list. Topic and type names are escaped through escapeHtml
 * before being placed in markup.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.monitor.utils.Utils;
import com.quavivex.cafe.monitor.utils.Utils.TreeNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class TopicReporter {

    /**
     * Remote entities match by topic name string equality. Each node link is the owning
     * participant's GUID URL, then "WR" or "RE", then the endpoint GUID URL.
     */
    public static TreeNode remotetree(DDSITopic topic, Participant p) {
        TreeNode remote = new TreeNode("Remote entities ", "DI", false);
        for (SEDPdiscoveredWriterData data : p.readersManager.remote_writers.values()) {
            if (data.topic_name.equals(topic.getTopicName()))
                remote.addChild(new TreeNode("DataWriter", "treelabel",
                    Utils.guidToURL(new GUID_t(data.remoteGuid.getGuidPrefix(), EntityId_t.ENTITYID_PARTICIPANT)) + "/" + "WR" + "/" + Utils.guidToURL(data.remoteGuid), true));
        }
        for (SEDPdiscoveredReaderData data : p.writersManager.remote_readers.values()) {
            if (data.topic_name.equals(topic.getTopicName()))
                remote.addChild(new TreeNode("DataReader", "treelabel", Utils.guidToURL(new GUID_t(data.remoteGuid.getGuidPrefix(), EntityId_t.ENTITYID_PARTICIPANT))
                    + "/" + "RE" + "/" + Utils.guidToURL(data.remoteGuid), true));
        }
        return remote;
    }

    public static TreeNode tree(DDSITopic topic, Participant p) {
        TreeNode local = new TreeNode("Local entities ", "LO", false);

        // Local endpoints match by reference identity with the given topic object, not by name.
        for (Endpoint e : p.endpoints) {
            if (e instanceof Writer && ((e.topic == topic))) local.addChild(new TreeNode("DataWriter", "treelabel", "WR/"
                + Utils.guidToURL(e.guid_t), true));
            if (e instanceof Reader && ((e.topic == topic))) local.addChild(new TreeNode("DataReader", "treelabel", "RE/"
                + Utils.guidToURL(e.guid_t), true));
        }
        TreeNode remote = remotetree(topic, p);
        // The label is escaped and wrapped in encoded angle brackets around the type name; the
        // third argument gets the unescaped topic name.
        return new TreeNode(escapeHtml(topic.getTopicName()) + " &lt;" + escapeHtml(topic.getTypeName()) + "&gt;", "treelabel", topic.getTopicName(), true,
                                 local, remote);
    }

    public static String report(DDSITopic topic, String[] id, int pos) {
        String report = "<h2>Topic " + escapeHtml(topic.getTopicName()) + " &lt;" + escapeHtml(topic.getTypeName()) + "&gt;</h2>";
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("topic name", escapeHtml(topic.getTopicName()));
        properties.put("type name", escapeHtml(topic.getTypeName()));
        properties.put("key", topic.hasKey() == TopicKind_t.WITH_KEY?"WITH_KEY":"NO_KEY");
        
        report += Utils.definitions(properties);
        return report;
    }

    /**
     * Replaces each of five special characters in a single pass and returns null for null. For
     * example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;, and text it has already produced is
     * never rescanned.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
