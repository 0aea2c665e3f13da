/*
 * Renders monitoring HTML for a data reader and builds its node in the monitor tree. Topic and
 * type names are escaped before they go into markup. Non-builtin readers delegate their protocol
 * details to StatefulReaderReporter.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.PolicyReporter;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.StatefulReaderReporter;
import com.quavivex.cafe.monitor.utils.Utils;

public class DataReaderImplReporter {
	
	public static String report(AbstractDataReader<?> dr,String[] id,int pos){
		// When the id path is used up at pos, the full reader page is built; otherwise the request
		// goes straight to the DDSI reader report.
		if(id.length<=pos){
			//Report QoS and other stuff
			String report="<h2>DataReader ["+ escapeHtml(dr.getTopic().getName()) +" &lt;"+ escapeHtml(dr.getTopic().getTypeName()) + "&gt;]</h2>";
			report+="<div class=\"local\">Local</div>";
			report+=(dr.enabled?"<div class=\"enabled\">Enabled</div>":"<div class=\"disabled\">Disabled</div>");
			StringBuffer path=new StringBuffer();
			// The parent link drops the last two path segments. For example, with pos 4 and id
			// [a,b,c,d], the link is "/a/b".
			for(int i=0;i<pos-2;i++){
				path.append("/"+escapeHtml(id[i]));
			}
			report+="<div class=\"parent\"><a href=\""+path.toString()+"\">parent</a></div>";
			report+="<h3>QoS</h3>";
			report+=PolicyReporter.report(dr.qos);
			// Builtin readers are skipped because the DDSI reader is reached by casting to
			// DataReaderImpl.
			if(!dr.isBuiltinDataReader()){
				report+=StatefulReaderReporter.report((Reader)((DataReaderImpl<?>) dr).getDDSIReader(),id,pos);
			}
			return report;
		} else {
			if(!dr.isBuiltinDataReader()){
				return  StatefulReaderReporter.report((Reader)((DataReaderImpl<?>) dr).getDDSIReader(),id,pos);
			}
		}
		
		// Returned only for a builtin reader when the path continues past pos.
		return "";
	}
	
	public static Utils.TreeNode tree(AbstractDataReader<?> dr){
		return new Utils.TreeNode("DataReader [" + escapeHtml(dr.getTopic().getName()) + " &lt;" + escapeHtml(dr.getTopic().getTypeName()) + "&gt;]",
				"treelabel",
				String.format("%s/%08x", "RE",
						System.identityHashCode(dr)),
				true,
				new Utils.TreeNode[]{});
	}

	private static String escapeHtml(String s) {
		// A null name becomes empty. The five characters that are special in HTML text and
		// attributes are replaced by entities.
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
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
}
