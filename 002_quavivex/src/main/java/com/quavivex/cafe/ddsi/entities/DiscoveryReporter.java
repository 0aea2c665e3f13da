/*
 * Renders discovery state as a navigation tree and as HTML pages, both walking the participant's
 * remote participant map. For each remote participant, the readers and writers managers' reporters
 * are given that participant's GUID prefix to build its subtrees or pages. The report method reads
 * URL-like path segments starting at a given position: no segment lists the participants, one
 * segment shows one participant, and a following segment hands the rest of the path to a manager
 * reporter.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.monitor.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryReporter {
    
    /**
     * Builds one child node per discovered participant, labelled with its URL-form GUID, holding
     * reader and writer subtrees filtered by that participant's GUID prefix.
     */
    public static Utils.TreeNode tree(Participant p)
    {
        Utils.TreeNode remParts=new Utils.TreeNode("Discoverd participants", "DI", false, true);
        for( SPDPdiscoveredParticipantData data: p.remote_participants.values()){
            remParts.addChild(
                    new Utils.TreeNode("Participant", "treelabel", Utils.guidToURL(data.participantGUID), true, false, 
                            ReadersManagerReporter.tree(p.readersManager,data.participantGUID.getGuidPrefix() ),
                            WritersManagerReporter.tree(p.writersManager,data.participantGUID.getGuidPrefix() ))
                          );
        }
      return remParts;
    }
    
    public static String report(Participant p, String [] id,int pos)
    {
        // No segment at pos means the listing page, with each link built as "/" + participant id +
        // "/DI/" + URL-form GUID so that following it supplies the GUID segment.
        if( id.length <= pos){
            String report = "<h2>Discovered participants</h2>";
            Collection<String> participants=new ArrayList<String>(p.remote_participants.size());
            for( SPDPdiscoveredParticipantData data: p.remote_participants.values()){               
                participants.add("<a href=\"/"+p.get_Id()+"/DI/"+Utils.guidToURL(data.participantGUID)+"\">Participant <span class=\"guid\">"+data.participantGUID+"</span></a>");
            }
            report += Utils.list(participants);
            return report;
        }
            String report = "";
        // Segment pos is the participant GUID in URL form. For example, id {"DI", g} with pos 1
        // parses g and, since length 2 <= 2, shows its details.
        GUID_t guid = Utils.URLToGuid(id[pos]);
        
        if( id.length <= pos+1 ) {
            SPDPdiscoveredParticipantData data = p.remote_participants.get(guid);
            if(data != null){
                report += "<h2>DomainParticipant</h2>";
                report += "<div class=\"discovered\">Discovered</div>";
                // A remote entry whose GUID equals this participant's own GUID is marked
                // collocated.
                if(data.participantGUID.equals(p.guid_t))
                    report += "<div class=\"collocated\">Collocated</div>";
                else
                    report += "<div class=\"distant\">Distant</div>";
                
                Map<String,String> properties = new LinkedHashMap<String,String>();
                properties.put("GUID", "<span class=\"guid\">"+data.participantGUID+"</span>");
                properties.put("Metatraffic multicast locators", Utils.locatorsList(data.metatrafficMulticastLocatorList));
                properties.put("Metatraffic unicast locators", Utils.locatorsList(data.metatrafficUnicastLocatorList));
                properties.put("Default multicast locators", Utils.locatorsList(data.defaultMulticastLocatorList));
                properties.put("Default unicast locators", Utils.locatorsList(data.defaultUnicastLocatorList));
                
                properties.put("Lease duration", data.leaseDuration+"");
                properties.put("Vendor id", data.vendorId[0]+"."+data.vendorId[1]);
                properties.put("Protocol version", data.protocolVersion[0]+"."+data.protocolVersion[1]);
                
                report += Utils.definitions(properties);
                
            } else {
                report += "Unknown participant : "+ guid;
            }
        }else if( id[pos+1].equals("WR") ){
            report += ReadersManagerReporter.report(p.readersManager, id, pos+2);
        }
        else if( id[pos+1].equals("RE") ){
            report += WritersManagerReporter.report(p.writersManager, id, pos+2);
        }
        else
            report+="Bad request"; 
        
        return report;
    }
}
