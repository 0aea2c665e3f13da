/*
 * Builds the monitoring views of a participant. tree nests one child node for each reader or
 * writer endpoint. report renders an HTML fragment with the protocol identity, the locator lists
 * and the configuration report.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.utils.ConfigurationReporter;
import com.quavivex.cafe.monitor.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParticipantReporter {

    public static Utils.TreeNode tree(Participant p) {
        Utils.TreeNode local = new Utils.TreeNode("Participant", "treelabel", "LO", true, true, new Utils.TreeNode[0]);
        
        // Endpoints that are neither Reader nor Writer get no child node, and readers always use
        // the stateful reader view.
        for (Endpoint e : p.endpoints) {
            if (e instanceof Reader)
                local.addChild(StatefulReaderReporter.tree((Reader)e));
            else if (e instanceof Writer)
                local.addChild(WriterReporter.tree((Writer)e));
        }
        
        return local;
    }

    public static String report(Participant p, String[] id, int pos) {
        
        String report = "<h3>Protocol</h3>";

        // LinkedHashMap keeps insertion order, so the definitions render in the order they are put
        // below.
        Map<String, String> properties = new LinkedHashMap<String,String>();
            
        properties.put("GUID", "<span class=\"guid\">" + p.guid_t + "</span>");
        // Each two-element array is joined with a dot; for example, version {2, 1} prints as 2.1.
        properties.put("Protocol version", p.protocolVersion[0] + "." + p.protocolVersion[1]);
        properties.put("Vendor ID", p.vendorId[0] + "." + p.vendorId[1]);

        properties.put("Metatraffic multicast locators", Utils.locatorsList(p.metatrafficMulticastLocatorList));
        properties.put("Metatraffic unicast locators", Utils.locatorsList(p.metatrafficUnicastLocatorList));
        properties.put("Default multicast locators", Utils.locatorsList(p.defaultMulticastLocatorList));
        properties.put("Default unicast locators", Utils.locatorsList(p.defaultUnicastLocatorList));
                    
        report += Utils.definitions(properties);
        
        // The configuration section is appended after the definitions list, so it always comes
        // last in the fragment.
        report += ConfigurationReporter.report(p.getConfig());
        return report;
    }
    
}
