/*
 * Builds the HTML fragments the monitor pages are assembled from: collapsible windows and links
 * into them, lists, definition lists, percentage bars, an expandable tree whose node ids double as
 * request paths, and a polling script that refreshes the right panel. It also converts GUIDs to
 * and from the hex strings used as URL segments, parses query parameters, and reads files or
 * classpath resources into strings. The only shared state is the window counter, which is guarded
 * by synchronizing windowStart.
 */
package com.quavivex.cafe.monitor.utils;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * General purpose helper functions for HTML reporting.
 */
public class Utils {

	/**
	 * Generates an html "progress bar" indicating how much val is of max.
	 */
	public static String percentBar(int val, int max, boolean spaces) {
		StringBuffer report = new StringBuffer();
		// Integer division, so max must not be zero; e.g. val 3 and max 10 give 30.
		int percent = val * 100 / max;
		// Twenty cells of five percent each; cell i is filled when 5i+2 is below the percentage,
		// so 30% fills cells 0 to 5 (27 < 30) and leaves cell 6 (32) grey. The fill colour depends
		// on the whole percentage, not the cell: green below 50, orange below 75, otherwise red.
		for (int i = 0; i < 20; i++) {
			if (i * 5 + 2 < percent) {
				if (percent < 50) {
					report.append("<span style=\"font-family: monospace;background-color:#00ff00;\">&nbsp;</span>");
				} else if (percent < 75) {
					report.append("<span style=\"font-family: monospace;background-color:#ff7700;\">&nbsp;</span>");
				} else {
					report.append("<span style=\"font-family: monospace;background-color:#ff0000;\">&nbsp;</span>");
				}
			} else {
				report.append("<span style=\"font-family: monospace;background-color:#bbbbbb;\">&nbsp;</span>");
			}
			if (spaces) {
				report.append("&nbsp;");
			}
		}
		report.append("&nbsp;" + percent + "%");
		return report.toString();
	}

	public static String percentBar(int val, int max) {
		return percentBar(val, max, false);
	}

	public static String windowStart(String id, String title) {
		return windowStart(id, title, null);
	}

	/**
	 * Process-wide counter that gives each window a distinct id for its content div; only
	 * windowStart touches it, under the class lock.
	 */
	private static long winUID = 0L;

	/**
	 * Must be followed by windowEnd, which closes both the content div and the outer window div
	 * opened here. Clicking the h4 heading toggles the content div between shown and hidden. The
	 * id becomes both the window div's id and an anchor name, so linkToWindow can target it.
	 */
	public static synchronized String windowStart(String id, String title, String subtitle) {
		winUID++;
		return new StringBuilder()
				.append("<div class=\"window\" id=\"")
				.append(id)
				.append("\"><h4 onclick=\"var element = document.getElementById('")
				.append(winUID)
				.append("');" +
						"if(window.getComputedStyle(element).getPropertyValue('display') == 'none'){" +
						"element.style.display = 'block';" +
						"}else{" +
						"element.style.display = 'none';" +
						"}" +
						"\">")
				.append("<a name=\"").append(id).append("\"></a>").append(title)
				.append("</h4>")
				.append(subtitle != null ? ("<h5>"+subtitle+"</h5>") : "")
				.append("<div class=\"winContent\" id=\"")
				.append(winUID).append("\">")
				.toString();
	}

	public static String windowEnd() {
		return "</div></div>";
	}

	/**
	 * The click handler starts at the element with id winId and walks up through its ancestors.
	 * For each element of class "window" it shows the last child, which windowStart makes the
	 * content div. A window nested in collapsed windows therefore becomes visible before the
	 * browser jumps to the anchor.
	 */
	public static String linkToWindow(String winId, String text) {
		return new StringBuilder()
				.append("<span class=\"guid\"><a onclick=\"var element = document.getElementById('")
				.append(winId).append("');")
				.append("while(element != null){")
				.append("if(element.className == 'window'){")
				.append("element.lastChild.style.display = 'block';}")
				.append("element = element.parentNode;}\" ")
				.append("href=\"#")
				.append(winId)
				.append("\">")
				.append(text)
				.append("</a></span>")
				.toString();
	}

	public static String list(String className, Collection<String> list) {
		StringBuffer report = new StringBuffer();
		if (className != null) {
			report.append("<ul class=\"" + className + "\">");
		} else {
			report.append("<ul>");
		}
		// Values are inserted as given, so callers pass ready HTML; entries appear in the
		// collection's iteration order.
		for (String val : list) {
			report.append("<li>" + val + "</li>");
		}
		report.append("</ul>");

		return report.toString();
	}

	public static String list(Collection<String> list) {
		return list(null, list);
	}

	public static String definitions(String className, Map<String, String> definitions) {
		StringBuffer report = new StringBuffer();
		if (className != null) {
			report.append("<dl class=\"" + className + "\">");
		} else {
			report.append("<dl>");
		}
		for (Map.Entry<String, String> entry : definitions.entrySet()) {
			report.append("<dt>" + entry.getKey() + "</dt>");
			String def = entry.getValue();
			// A null or empty value still gets a dd holding a non-breaking space, so every term
			// has a definition cell.
			if (def != null && !def.isEmpty()) {
				report.append("<dd>" + def + "</dd>");
			} else {
				report.append("<dd>&nbsp;</dd>");
			}
		}
		report.append("</dl>");

		return report.toString();
	}

	public static String definitions(Map<String, String> definitions) {
		return definitions(null, definitions);
	}

	public static String locatorsList(Locator[] locators) {
		// A null array yields a single non-breaking space; otherwise each locator's text is
		// followed by one space.
		if (locators != null) {
			StringBuffer report = new StringBuffer();
			for (Locator locator : locators) {
				report.append(locator + " ");
			}
			return report.toString();
		} else {
			return "&nbsp;";
		}
	}

	/**
	 * The href and the openNode call both use fullId, so the same path loads the content and
	 * expands the matching tree node.
	 */
	public static String linkToId(String fullId, String text) {
		return new StringBuilder().append("<a href=\"").append(fullId)
				.append("\" target=\"contentframe\" ")
				.append("onclick=\"openNode('").append(fullId).append("')\">")
				.append(text)
				.append("</a>")

				.toString();
	}

	/**
	 * Two-letter path segments that name sections and entity kinds in monitor URLs; Monitor reads
	 * LO, TO or DI at path index 1.
	 */
	public static final String
	MAGIC_TOPIC = "TO",
	MAGIC_DISCOVERED = "DI",
	MAGIC_LOCAL = "LO",
	MAGIC_READER = "RE",
	MAGIC_WRITER = "WR",
	MAGIC_SUBSCRIBER = "SU",
	MAGIC_PUBLISHER = "PU",
	MAGIC_PROXY = "PR"
	;




	/**
	 * Node of the navigation tree. Each node's id is its parent's id plus "/" plus localId, and
	 * that same string is the link target, so the tree mirrors request paths.
	 */
	public static class TreeNode {
		/**
		 * labelclass stays "treelabel" unless one of the constructors that takes it is used.
		 */
		String label,localId,labelclass = "treelabel";
		boolean link;
		String specialLink = null;
		List<TreeNode> childrens;
		boolean open = false;

		public TreeNode(String label, String localId, boolean link, TreeNode... treeNodes) {
			this.label = label; 
			this.localId = localId; 
			this.link = link;
			// The varargs children are copied into a growable list so addChild can append later.
			childrens = new ArrayList<TreeNode>(Arrays.asList(treeNodes));
		}

		public TreeNode(String label,String labelclass,  String localId, boolean link, TreeNode... treeNodes) {
			this.label = label; 
			this.localId = localId; 
			this.link = link;
			childrens = new ArrayList<TreeNode>(Arrays.asList(treeNodes));
			this.labelclass = labelclass;
		}

		public TreeNode(String label,  String localId, boolean link, boolean open, TreeNode... treeNodes) { 
			this.label = label; 
			this.localId = localId; 
			this.link = link;
			childrens = new ArrayList<TreeNode>(Arrays.asList(treeNodes));
			this.open = open;
		}

		public TreeNode(String label, String labelclass,  String localId, boolean link, boolean open, TreeNode... treeNodes) { 
			this.label = label; 
			this.localId = localId; 
			this.link = link;
			childrens = new ArrayList<TreeNode>(Arrays.asList(treeNodes));
			this.open = open;
			this.labelclass = labelclass;
		}


		public void addChild(TreeNode child) {
			childrens.add(child);
		}

		/**
		 * Tells the reporter to use String link instead of the standard href anchor for the node label.
		 * 
		 * @param link the link to use.
		 */
		public TreeNode setLink(String link) {
			// Returns this so the call can be chained onto a constructor.
			specialLink = link;
			return this;
		}

		public String render(String parentId) {

			// A node with children gets a clickable bullet that toggles its child container and
			// shows open or closed according to the open flag; a leaf gets a plain bullet. The
			// label is the special link if one is set, else an anchor to parentId/localId when
			// link is true, else plain text.
			String html = new StringBuilder()
			.append("<div class=\"treenode\" style=\"position:relative;\">")
			.append("<div ")

			.append( childrens.size() > 0 ? new StringBuilder().append("class=\"treebullet").append(open ? "open" : "closed").append("\" ")
					.append("onclick=\"openCloseNode('")
					.append(parentId)
					.append("/")
					.append(localId)
					.append("');\" ></div>")
					.toString() : "class=\"treebulletfinal\">&nbsp;</div>")
					.append("<div style=\"margin-left:20px;\" class=\"")
					.append(labelclass)
					.append("\">")
					.append(
							this.specialLink != null ? 
									specialLink
									: (link ? ("<a href=\""+parentId+"/"+localId+"\" target=\"contentframe\">") : "")+label+(link ? "</a>" : "")
							)
							.append("</div>")
							.append("<div")
							.append(" class=\"childs\" id=\"")
							.append(parentId)
							.append("/")
							.append(localId)
							.append("\" style=\"display:")
							.append(open ? "block" : "none")
							.append(";\">")
							.toString();
			// Children render with this node's full id as their parent, e.g. render("/3") on node
			// "LO" with child "x" gives container id "/3/LO" and child link "/3/LO/x".
			for (TreeNode node : childrens){
				html += node.render(parentId+"/"+localId);
			}
			// Closes the child container and the node's outer div.
			html += "</div></div>";
			return html;
		}

	}


	public static String guidToURL(GUID_t guid_t) {
			// Each of the twelve prefix bytes is written as two hex digits, followed by the entity
			// id as eight, giving a 32-character string that URLToGuid parses back.
			return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%08x",
			guid_t.getGuidPrefix()[0],guid_t.getGuidPrefix()[1],guid_t.getGuidPrefix()[2],guid_t.getGuidPrefix()[3],
			guid_t.getGuidPrefix()[4],guid_t.getGuidPrefix()[5],guid_t.getGuidPrefix()[6],guid_t.getGuidPrefix()[7],
			guid_t.getGuidPrefix()[8],guid_t.getGuidPrefix()[9],guid_t.getGuidPrefix()[10],guid_t.getGuidPrefix()[11],
			guid_t.getEntityId());
	}

	public static GUID_t URLToGuid(String URL) {
		byte[] prefix = new byte[RtpsConstants.GUID_PREFIX_LENGTH];
		// Each pair of hex characters becomes one prefix byte; the entity id is read from offset
		// 24, where guidToURL places it after twelve bytes.
		for(int i = 0; i < RtpsConstants.GUID_PREFIX_LENGTH; i++) {
			prefix[i] = (byte) Integer.parseInt(URL.substring(2*i, 2*i+2), 16);
		}
		// Parsing as a long and then narrowing keeps ids at or above 0x80000000, such as
		// "ffffffff", which Integer.parseInt would reject.
		return new GUID_t(prefix,(int)Long.parseLong(URL.substring(24),16));
	}

	public static Map<String,String> params(HttpExchange t) {
		String query = t.getRequestURI().getQuery();
		Map<String,String> params = new HashMap<String,String>();
		if (query == null) {
			return params;
		}
		// Each pair splits at the first "=" only; a pair with no "=" maps to an empty string, and
		// a repeated name keeps its last value.
		String[] elements = query.split("&");
		for(String element : elements) {
			String[] param = element.split("=", 2);
			params.put(param[0], param.length > 1 ? param[1] : "");
		}
		return params;
	}
	
	
	public static String readEntireFile(String filename) throws IOException {
		FileReader in = new FileReader(filename);
		StringBuilder contents = new StringBuilder();
		char[] buffer = new char[4096];
		int read = 0;
		try{
			// The first pass appends zero chars before anything is read; the loop stops when read
			// returns -1 at end of file.
			do { 
				contents.append(buffer, 0, read); 
				read = in.read(buffer); 
			} while (read >= 0);
			in.close();
		} catch (IOException e){ 
			throw e; // Throw it up the stack 
		} finally{ 
			in.close(); 
		}
		return contents.toString();
	}

	public static String loadResource(String resourceName) throws IOException {
		InputStream is =
				Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);

		Scanner s = null;

		try {
			// "\A" matches only at the start of input, so the whole stream comes back as one
			// token; an empty resource gives an empty string.
			s = new Scanner(is).useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} finally {
			if (is != null) is.close();
			if (s != null) s.close();
		}

	}

	public static String autoRefresh(String[] id) {
		// The segments are joined into "/a/b/c". The script requests that path plus "/data" every
		// 1000 ms and replaces the rightpanel element's HTML with the reply; e.g. {"3","LO","x"}
		// polls "/3/LO/x/data".
		StringBuffer path = new StringBuffer();
		for(String s : id) {
			path.append("/"+s);
		}
		
		return new StringBuilder()
		.append("<script type=\"text/javascript\">")  
		.append("setInterval(function(){var req = new XMLHttpRequest();if(!req) {alert('Failed to get the XMLHttpRequest');}")
		.append("req.open('GET', '")
		.append( path.toString())
		.append("/data', true);")
		.append("req.onload = function(e) { document.getElementById('rightpanel').innerHTML=req.response;};")
		.append("req.send();}, 1000);")
		.append("</script>")
		.toString();
	}
}
