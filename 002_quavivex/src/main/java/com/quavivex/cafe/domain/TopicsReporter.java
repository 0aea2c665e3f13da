package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.TopicReporter;
import com.quavivex.cafe.monitor.utils.Utils;
import com.quavivex.cafe.topic.AbstractTopic;
import com.quavivex.cafe.topic.TopicImplReporter;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.topic.Topic;

/******************************************************************************
 * 
 * TopicsReporter - generate reports for the DomainParticipant topics
 * 
 ***************************************************************************/
public class TopicsReporter {

	/******************************************************************************
	 * tree - generate the report tree for the topics list of the given
	 * DomainParticipantImpl instance
	 * 
	 ***************************************************************************/
	public static Utils.TreeNode tree(DomainParticipantImpl p) {
		Utils.TreeNode topics = new Utils.TreeNode("Topics", "TO", false, true, new Utils.TreeNode[0]);
		for (Topic<?> t : p.topics) {
			topics.addChild(TopicImplReporter.tree((AbstractTopic<?>) t, (Participant) p.getDDSIParticipant()));
		}
		return topics;
	}

	/******************************************************************************
	 * report - generate the report for the topics list of the given
	 * DomainParticipantImpl instance
	 * 
	 ***************************************************************************/
	public static String report(DomainParticipantImpl p, String[] id, int pos) {
		// With no segment left, all topics known to the DDSI participant are listed.
		if (id.length <= pos) {

			// we have no specific id from now on => list the given entity's
			// topics

			String report = "<h2>Known topics</h2>";

			// Sized to the number of known topics.
			Collection<String> topics = new ArrayList<String>(
					((Participant) p.getDDSIParticipant()).getKnownTopics().size());
			// Links repeat the already consumed segments, escaped; e.g. id {"a","b"} with pos 2
			// gives "/a/b/<topic>".
			StringBuffer path = new StringBuffer();
			for (int i = 0; i < pos; i++) {
				path.append("/" + escapeHtml(id[i]));
			}
			for (DDSITopic t : ((Participant) p.getDDSIParticipant()).getKnownTopics().values()) {
				String topicName = escapeHtml(t.getTopicName());
				topics.add("<a href=\"" + path + "/" + topicName + "\">" + topicName + " &lt;"
						+ escapeHtml(t.getTypeName()) + "&gt;</a>");
			}
			report += Utils.list(topics);
			return report;
		} else {
			// a topic name follows => pass it further to the specific topic
			// (local or remote)

			AbstractTopic<?> absTopic = null;
			// first check locally created topics
			for (Topic<?> ti : p.topics) {
				if (ti.getName().equals(id[pos])) {
					absTopic = (AbstractTopic<?>) ti;
					break;
				}
			}

			if (absTopic != null) {
				return TopicImplReporter.report(absTopic, id, pos + 1);
			} else {
				// there is no local topic with this name: let's look for a
				// remote one
				System.out.println("DISCOVERED TOPIC");
				// Only reached when no local topic has this name; the known topics are looked up by
				// the segment as topic name.
				DDSITopic t = ((Participant) p.getDDSIParticipant()).find_topic(id[pos]);
				if (t != null) {
					return TopicReporter.report(t, id, pos + 1);
				} else {
					// The segment comes from the request path, so it is escaped before being
					// echoed.
					return "UNKNOWN Topic " + escapeHtml(id[pos]);
				}
			}
		}
	}

	private static String escapeHtml(String s) {
		// String.valueOf turns null into "null" instead of throwing. The five escaped characters
		// let the text go into element content and into single- or double-quoted attributes
		// without being read as markup.
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
