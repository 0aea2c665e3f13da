/*
 * Renders the monitoring tree and HTML pages for a local domain participant. It reads the
 * participant's fields directly and hands publishers and subscribers to their own reporters.
 * report walks a path split into segments: id[pos] is either the last segment or a "SU"/"PU" tag
 * followed by a hex identity hash.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.core.PolicyReporter;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.ParticipantReporter;
import com.quavivex.cafe.monitor.utils.Utils;
import com.quavivex.cafe.pub.PublisherImpl;
import com.quavivex.cafe.pub.PublisherImplReporter;
import com.quavivex.cafe.sub.SubscriberImpl;
import com.quavivex.cafe.sub.SubscriberImplReporter;

/******************************************************************************
 * 
 * DomainParticipantImplReporter - generate reports for the DomainParticipantImpl instances
 * 
 ***************************************************************************/
public class DomainParticipantImplReporter {

	/******************************************************************************
	 * tree - generate the report tree for the given DomainParticipantImpl instance
	 * 
	 ***************************************************************************/
	public static Utils.TreeNode tree(DomainParticipantImpl p) {
		Utils.TreeNode local = new Utils.TreeNode("Participant", "treelabel", "LO", true, true, new Utils.TreeNode[0]);
		// Children are added with all publishers first, then all subscribers, in collection order.
		for (PublisherImpl pub : p.publishers) {
			local.addChild(PublisherImplReporter.tree(pub));
		}
		for (SubscriberImpl sub : p.subscribers) {
			local.addChild(SubscriberImplReporter.tree(sub));
		}
		return local;
	}

	/******************************************************************************
	 * report - generate the report for the given DomainParticipantImpl instance
	 * 
	 ***************************************************************************/
	public static String report(DomainParticipantImpl p, String[] id, int pos) {
		// Shows the participant page when fewer than two segments remain. For example, with pos=2,
		// a length of 3 renders the page, while a length of 4 dispatches on id[2] and id[3].
		if (id.length <= pos + 1) {

			String report = "<h2>DomainParticipant " + p.getDDSIParticipant().get_Id() + " [DomainID "
					+ p.domainId + "]</h2>";
			report += "<div class=\"local\">Local</div>";
			report += (p.enabled ? "<div class=\"enabled\">Enabled</div>"
					: "<div class=\"disabled\">Disabled</div>");
			report += "<h3>QoS</h3>";
			report += PolicyReporter.report(p.qos);

			// The unchanged id and pos are passed on, so the DDSI participant report sees the same
			// path position.
			report += ParticipantReporter.report((Participant) p.getDDSIParticipant(), id, pos);
			return report;

		} else if (id[pos].equals("SU")) {
			// The segment after the tag is parsed as base 16. A segment that is not hex throws
			// NumberFormatException out of this method.
			int subident = Integer.parseInt(id[pos + 1], 16);
			SubscriberImpl sub = null;
			for (SubscriberImpl s : p.subscribers) {
				// Entities are matched by System.identityHashCode, and the first equal one wins.
				// The nested reporter continues at pos+2, past the tag and the hash.
				if (System.identityHashCode(s) == subident) {
					sub = s;
					break;
				}
			}
			if (sub != null) {
				return SubscriberImplReporter.report(sub, id, pos + 2);
			}
			return "UNKNOWN SUBSCRIBER";
		} else if (id[pos].equals("PU")) {
			int pubident = Integer.parseInt(id[pos + 1], 16);
			PublisherImpl pub = null;
			for (PublisherImpl pu : p.publishers) {
				if (System.identityHashCode(pu) == pubident) {
					pub = pu;
					break;
				}
			}
			if (pub != null) {
				return PublisherImplReporter.report(pub, id, pos + 2);
			}
			return "UNKNOWN PUBLISHER";
		}

		// Reached when more segments remain but id[pos] is neither "SU" nor "PU".
		return "INVALID PATH";
	}
}
