/*
 * Renders a ReadersManager's discovered remote writers as HTML for a monitor. tree lists the
 * writers that share one GUID prefix as link nodes, and report finds one writer by a GUID parsed
 * from a URL path segment and builds its detail page. Both read rm.remote_writers and pass every
 * topic and type name through escapeHtml before putting it into markup.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListReporter;
import com.quavivex.cafe.monitor.utils.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadersManagerReporter {

  /**
   * Only writers whose GUID prefix equals prefix byte for byte are added; with no match, the
   * "Writers" node is returned with no children.
   */
  public static Utils.TreeNode tree(ReadersManager rm, byte[] prefix) {
    Utils.TreeNode writers = new Utils.TreeNode("Writers", "WR", false, false, new Utils.TreeNode[0]);
    for (SEDPdiscoveredWriterData data : rm.remote_writers.values()) {
      if (Arrays.equals(prefix, data.remoteGuid.getGuidPrefix())) {
        writers.addChild(new Utils.TreeNode("DataWriter [" + escapeHtml(data.topic_name) + " &lt;" + escapeHtml(data.type_name) + "&gt;]", "treelabel", Utils.guidToURL(data.remoteGuid), true, new Utils.TreeNode[0]));
      }
    }
    return writers;
  }

  public static String report(ReadersManager rm, String[] id, int pos) {
    // id[pos] is the path segment holding the writer GUID in URL form, the same form
    // Utils.guidToURL produces for the links built in tree.
    GUID_t remoteGuid = Utils.URLToGuid(id[pos]);
    for (SEDPdiscoveredWriterData data : rm.remote_writers.values()) {
      if (data.remoteGuid.equals(remoteGuid)) {
        String report = "<h2>DataWriter [" + escapeHtml(data.topic_name) + " &lt;" + escapeHtml(data.type_name) + "&gt;]</h2>";
        report += "<div class=\"discovered\">Discovered</div>";
        // A writer is shown as collocated when its GUID prefix matches the local participant's
        // prefix, and as distant otherwise.
        if (Arrays.equals(data.remoteGuid.getGuidPrefix(), rm.participant.guid_t.getGuidPrefix()))
          report += "<div class=\"collocated\">Collocated</div>";
        else
          report += "<div class=\"distant\">Distant</div>";
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("GUID", "<span class=\"guid\">" + data.remoteGuid + "</span>");
        properties.put("Topic", escapeHtml(data.topic_name) + " &lt;" + escapeHtml(data.type_name) + "&gt;");
        properties.put("Specific multicast locators", Utils.locatorsList(data.multicastLocatorList));
        properties.put("Specific unicast locators", Utils.locatorsList(data.unicastLocatorList));
        report += Utils.definitions(properties);

        report += "<h3>QoS</h3>";
        report += ParameterListReporter.statusReport(data.QoS);
        return report;
      }
    }
    // Reached when no discovered writer has that GUID, so a plain message is returned instead of
    // the HTML page.
    return "Unkown writer : " + remoteGuid;
  }

  private static String escapeHtml(String value) {
    // String.valueOf turns a null name into the text "null" instead of failing.
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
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
