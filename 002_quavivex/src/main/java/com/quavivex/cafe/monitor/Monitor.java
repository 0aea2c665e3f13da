/*
 * Serves a browser view of local domain participants through the JDK's built-in HTTP server.
 * addParticipant starts the server when the first participant arrives and registers a
 * ParticipantHandler context at "/<id>". deleteParticipant removes that context and stops the
 * server once none remain. ParticipantHandler splits the request path into id, section and deeper
 * segments. It fills the index.html template built by pageWithHeader with a tree (left panel) and
 * a report (right panel) from that section's reporter. RootHandler serves the default page at "/"
 * and static resources with colour placeholders filled in.
 */
package com.quavivex.cafe.monitor;

import com.quavivex.cafe.ddsi.entities.DiscoveryReporter;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.domain.DomainParticipantImplReporter;
import com.quavivex.cafe.domain.TopicsReporter;
import com.quavivex.cafe.monitor.utils.Utils;
import com.quavivex.cafe.utils.Loggers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;

public class Monitor {

	private static final Logger LOG = Loggers.LOGGER_MONITOR;

	/**
	 * Page head used only by the error pages that print a caught throwable and its stack trace.
	 */
	private static String htmlheader = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\"><head><title>Vortex Caf&eacute; Monitor</title><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style.css\"/><script type=\"text/javascript\" src=\"/js/tree_functions.js\"></script></head>";
	private static String style_css;
	private static String tree_functions_js;
	private static String index_html;

	static {
		// The templates are read from the classpath once, when the class loads; if any load fails
		// the trace is printed and the fields not yet assigned stay null.
		try {
			style_css = Utils.loadResource("css/style.css");
			tree_functions_js = Utils.loadResource("js/tree_functions.js");
			index_html = Utils.loadResource("index.html");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Colour values that RootHandler.replaceTags substitutes for the <col1> to <col4> placeholders
	 * in the CSS, the script and other served resources.
	 */
	private static String col1 = "#1E379E";
	private static String col2 = "#3854CB";
	private static String col3 = "#7E94EF";
	private static String col4 = "#AEBAEF";


	/**
	 * Keyed by the DDSI participant id; its size decides when start and stop run, and its keys
	 * drive the participant tabs and the "/" page.
	 */
	TIntObjectMap<ParticipantHandler> participants = new TIntObjectHashMap<ParticipantHandler>(10);

	HttpServer server;

	public void stop() {
		server.stop(0);
	}

	public void start() {
		// Tries ports 8080 through 8129 in turn and returns on the first successful bind. A
		// BindException moves on to the next port and warns only after the fiftieth attempt; any
		// other IOException is logged and the loop also continues.
		int port = 8080;
		for (int i = 0; i < 50; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress(port+i),0);
				server.createContext("/", new RootHandler());
				// A null executor makes the server use its default executor.
				server.setExecutor(null);
				server.start();
				InetSocketAddress addr = server.getAddress();
				LOG.info("Monitor can be reached on http://{}:{}",
						InetAddress.getLocalHost().getHostName(),
						addr.getPort());
				return;
			} 
			catch (BindException e) {
				if(i == 49) {
					LOG.warn("Problem binding Monitor HTTP server: {}",e.getMessage());
				}
			}
			catch (IOException e) {
				LOG.warn("Error starting Monitor HTTP server: {}",e.getMessage());
			}
		}
	}

	public void addParticipant(DomainParticipantImpl p) {
		// The server runs only while at least one participant is registered, so the first one
		// starts it.
		if (participants.size() == 0) {
			start();
		}
		ParticipantHandler handler = new ParticipantHandler(p);
		participants.put(p.getDDSIParticipant().get_Id(), handler);
		// Requests whose path begins with "/<id>" reach this participant's handler, while "/" and
		// other paths stay with RootHandler.
		server.createContext("/" + p.getDDSIParticipant().get_Id(), handler);
	}

	public void deleteParticipant(DomainParticipantImpl p) {
		// DomainParticipantImpl.close calls this after its DDSI participant is gone, so the id is
		// found through the handler that holds p.
		for (int id : participants.keys()) {
			if (participants.get(id).p == p) {
				server.removeContext("/" + id);
				participants.remove(id);
			}
		}
		// After the last participant leaves, the server is stopped; a later addParticipant starts
		// a new one.
		if (participants.size() == 0) {
			stop();
		}
	}


	public String pageWithHeader(int participantID, String section) {
		// One tab per registered participant, with the current one marked active; each tab links
		// to the same section of its participant, e.g. id 3 in section "TO" links to "/3/TO".
		StringBuffer participantsTabs = new StringBuffer();
		for(int i: participants.keys()) {
			if (participantID == i) {
				participantsTabs.append("<div class=\"ParticipantActiveTab\" id=\"ParticipantTab"+i+"\" onclick=\"location.href='/"+i+"/"+section+"';\">Participant " + i + "</div>");
			} else {
				participantsTabs.append("<div class=\"ParticipantUnctiveTab\" id=\"ParticipantTab"+i+"\" onclick=\"location.href='/"+i+"/"+section+"';\">Participant " + i + "</div>");
			}
		}

		// A section other than LO, TO or DI leaves the section tabs empty.
		String sectionsTabs = "";
		if (section.equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_LOCAL)) {
			sectionsTabs = 
					"<div class=\"SectionActiveTab\" id=\"entities\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_LOCAL+"';\">Entities</div>" +
							"<div class=\"SectionUnactiveTab\" id=\"topics\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_TOPIC+"';\">Topics</div>" +
							"<div class=\"SectionUnactiveTab\" id=\"discovery\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_DISCOVERED+"';\">Discovery</div>"
					;
		} else if (section.equals(Utils.MAGIC_TOPIC)) {
			sectionsTabs = 
					"<div class=\"SectionUnactiveTab\" id=\"entities\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_LOCAL+"';\">Entities</div>" + 
							"<div class=\"SectionActiveTab\" id=\"topics\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_TOPIC+"';\">Topics</div>" + 
							"<div class=\"SectionUnactiveTab\" id=\"discovery\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_DISCOVERED+"';\">Discovery</div>"
					;
		} else if (section.equals(Utils.MAGIC_DISCOVERED)) {
			sectionsTabs = 
					"<div class=\"SectionUnactiveTab\" id=\"entities\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_LOCAL+"';\">Entities</div>" +
							"<div class=\"SectionUnactiveTab\" id=\"topics\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_TOPIC+"';\">Topics</div>" +
							"<div class=\"SectionActiveTab\" id=\"discovery\" onclick=\"location.href='/"+participantID+"/"+Utils.MAGIC_DISCOVERED+"';\">Discovery</div>"
					;
		}
		// Only the two tab placeholders are replaced here; <leftpanel> and <rightpanel> are left
		// for the caller to fill.
		return index_html
				.replaceAll("<ParticipantsTabs>", participantsTabs.toString())
				.replaceAll("<SectionTabs>", sectionsTabs);
	}



	class ParticipantHandler implements HttpHandler {

		public final DomainParticipantImpl p;

		public ParticipantHandler(DomainParticipantImpl p) {this.p = p;}

		@Override
		public void handle(HttpExchange t) throws IOException {

			// The leading slash is dropped before splitting, so "/3/LO/x" gives ["3","LO","x"].
			// Index 0 is the participant id, index 1 the section, and the reporters read from
			// index 2 on.
			String[] path = t.getRequestURI().getPath().substring(1).split("/");

			int returnCode = 200;
			StringBuffer response = null;

			try {
				// A bare "/3" has a single segment, so response stays null and the request ends as
				// a 404.
				if (path.length > 1) {
					// A trailing "data" segment requests only the right panel content
					if (path[path.length - 1].equals("data")) {
						// Dropping the last segment makes "/3/LO/x/data" report the same node as
						// "/3/LO/x"; this is the URL the autoRefresh script polls.
						String[] subpath = new String[path.length-1];
						System.arraycopy(path, 0, subpath, 0, subpath.length);
						path = subpath;

						// An unknown section on a data request leaves response null, which ends as
						// a 404 below.
						if (path[1].equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_LOCAL)) {
							response = new StringBuffer(DomainParticipantImplReporter.report(p,path,2));
						} else if (path[1].equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_TOPIC)) {
							response = new StringBuffer(TopicsReporter.report(p,path,2));
						} else if (path[1].equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_DISCOVERED)) {
							response = new StringBuffer(DiscoveryReporter.report((Participant) p.getDDSIParticipant(),path,2));
						}
					} else {
						if (path[1].equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_LOCAL)) {
							// Full page: the section's tree, rendered under "/<id>", fills the
							// left panel and the report for the requested node fills the right.
							response = new StringBuffer( pageWithHeader(p.getDDSIParticipant().get_Id(),path[1])
									.replace("<leftpanel>", DomainParticipantImplReporter.tree(p).render("/"+p.getDDSIParticipant().get_Id()))
									.replace("<rightpanel>", DomainParticipantImplReporter.report(p,path,2))
									);
						} else if (path[1].equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_TOPIC)) {
							response = new StringBuffer( 
									pageWithHeader(p.getDDSIParticipant().get_Id(),path[1])
									.replace("<leftpanel>", TopicsReporter.tree(p).render("/"+p.getDDSIParticipant().get_Id()))
									.replace("<rightpanel>", TopicsReporter.report(p,path,2))
									);
						} else if (path[1].equals(com.quavivex.cafe.monitor.utils.Utils.MAGIC_DISCOVERED)) {
							response = new StringBuffer(
									pageWithHeader(p.getDDSIParticipant().get_Id(),path[1])
									.replace("<leftpanel>", DiscoveryReporter.tree((Participant) p.getDDSIParticipant()).render("/"+p.getDDSIParticipant().get_Id()))
									.replace("<rightpanel>", DiscoveryReporter.report((Participant) p.getDDSIParticipant(), path, 2))
									);
						}
						else {
							response = new StringBuffer("404 (Page Not Found!)"); 
							returnCode = 404;
						}
					}
				}
			} catch (Throwable th) {
				// A failure in any reporter produces a page showing the throwable and its stack
				// trace, still sent with status 200.
				response = new StringBuffer(htmlheader+"<body>");
				response.append(th.toString()+"<br/>");
				for(StackTraceElement ste : th.getStackTrace())   {
					response.append(ste+"<br/>");
				}
				response.append("</body></html>");
			}

			if (response == null) {
				response = new StringBuffer("404 (Page Not Found!)");
				returnCode = 404;
			}
			// ISO-8859-1 encodes every char as exactly one byte, so the string length equals the
			// number of bytes written and serves as the Content-Length.
			t.sendResponseHeaders(returnCode, response.toString().length());
			OutputStream os = t.getResponseBody();
			os.write(response.toString().getBytes("ISO-8859-1"));
			// Closing the body stream completes the exchange.
			os.close();
		}

	}



	/**
	 * Handles "/" and every path not claimed by a participant context, mainly the static files the
	 * pages reference.
	 */
	class RootHandler implements HttpHandler {
		private String replaceTags(String orig) {
			return orig.replaceAll("<col1>", col1).replaceAll("<col2>", col2).replaceAll("<col3>", col3).replaceAll("<col4>", col4);
		}
		@Override
		public void handle(HttpExchange t) throws IOException {


			StringBuffer response = new StringBuffer("ERROR");

			// The match is against the full request URI, so adding a query string makes these
			// exact comparisons fail and sends the request to the resource branch.
			if (t.getRequestURI().toString().equals("/")) {
				try {
					// The root page shows the entities section of the first key in the map; with
					// no participants the index throws and the error page is returned.
					int pId = participants.keys()[0];
					DomainParticipantImpl p = participants.get(pId).p;

					String[] path = {pId+"",Utils.MAGIC_LOCAL};

					response = new StringBuffer( pageWithHeader(pId,Utils.MAGIC_LOCAL)
							.replace("<leftpanel>", DomainParticipantImplReporter.tree(p).render("/"+p.getDDSIParticipant().get_Id()))
							.replace("<rightpanel>", DomainParticipantImplReporter.report(p,path,2))
							);
				} catch (Throwable th) {
					response = new StringBuffer(htmlheader+"<body>");
					response.append(th.toString()+"<br/>");
					for(StackTraceElement ste : th.getStackTrace())   {
						response.append(ste+"<br/>");
					}
					response.append("</body></html>");
				}
			} else if (t.getRequestURI().toString().equals("/js/tree_functions.js")) {
				response = new StringBuffer(replaceTags(tree_functions_js));
			} else if (t.getRequestURI().toString().equals("/css/style.css")) {
				response = new StringBuffer(replaceTags(style_css));
			} else {
				// Any other path is loaded as a classpath resource without its leading slash, e.g.
				// "/foo.html" loads "foo.html", and then goes through the colour substitution.
				response = new StringBuffer(replaceTags(Utils.loadResource(t.getRequestURI().toString().substring(1))));
			}
			t.sendResponseHeaders(200, response.toString().length());
			OutputStream os = t.getResponseBody();
			os.write(response.toString().getBytes("ISO-8859-1"));
			os.close();
		}
	}



}
