/*
 * Produces the monitoring page and tree node for a topic. typeDesc uses reflection to turn a Java
 * class into an IDL-like HTML description: a class with a __value field is shown as an enum, one
 * with a __discriminator field as a union, and anything else as a struct, with unmapped field
 * types described first by recursion. report follows a path of segments to the topic's own page
 * (the DDSI topic report plus the type description), to a local writer or reader found by identity
 * hash, or to the discovery page of the parent participant. tree builds the topic node with a
 * subtree of local writers and readers and, for non-builtin topics, the remote entities.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.DiscoveryReporter;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.TopicReporter;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.monitor.utils.Utils;
import com.quavivex.cafe.pub.DataWriterImpl;
import com.quavivex.cafe.pub.DataWriterImplReporter;
import com.quavivex.cafe.sub.AbstractDataReader;
import com.quavivex.cafe.sub.DataReaderImplReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.dds.sub.DataReader;

public class TopicImplReporter {

    /**
     * Maps Java types to IDL type names shown in blue. int appears as long and long as long long,
     * the IDL names for 32- and 64-bit integers.
     */
    private static Map<Class<?>, String>    mapping = new HashMap<Class<?>, String> ();
    /**
     * Sample argument for each primitive type, passed to a union setter so the discriminator can
     * be read back. Types not listed here are created with their no-argument constructor instead.
     */
    private static Map<Class<?>, Object>    primitiveValues = new HashMap<Class<?>, Object> ();

    static {
        mapping.put(boolean.class, "<span style=\"color:blue;\">boolean</span>");
        mapping.put(char.class, "<span style=\"color:blue;\">char</span>");
        mapping.put(byte.class, "<span style=\"color:blue;\">byte</span>");
        mapping.put(String.class, "<span style=\"color:blue;\">string</span>");
        mapping.put(short.class, "<span style=\"color:blue;\">short</span>");
        mapping.put(int.class, "<span style=\"color:blue;\">long</span>");
        mapping.put(long.class, "<span style=\"color:blue;\">long long</span>");
        mapping.put(float.class, "<span style=\"color:blue;\">float</span>");
        mapping.put(double.class, "<span style=\"color:blue;\">double</span>");
        mapping.put(BigDecimal.class, "<span style=\"color:blue;\">fixed</span>");
        primitiveValues.put(int.class, 0);
        primitiveValues.put(long.class, 0L);
        primitiveValues.put(double.class, 0.0d);
        primitiveValues.put(float.class, 0.0f);
        primitiveValues.put(boolean.class, true);
        primitiveValues.put(char.class, 'a');
        primitiveValues.put(byte.class, (byte)0);
        primitiveValues.put(short.class, (short)0);
    }

    
    
    public static String typeDesc(Class<?> c) {
        try
        {
            // Only whether __value exists matters. NoSuchFieldException moves on to the union and
            // struct checks.
            c.getDeclaredField("__value");
            StringBuffer result = new StringBuffer("<span style=\"color:blue;\">enum</span> " + c.getName() + "{");

            // Public fields that don't start with an underscore become the enum labels, separated
            // by commas. For example, fields RED, GREEN and _RED give {RED, GREEN}, because the
            // first label follows '{' and gets no comma.
            for(Field f: c.getFields()) {
                if(!f.getName().startsWith("_")) {
                    if(!result.toString().endsWith("{")) {
                        result.append(", ");
                    }
                    result.append(f.getName());
                }
            }
            return result.toString() + "};<br/><br/>";
        } catch(NoSuchFieldException e) {
            try
            {
                Field disc = c.getDeclaredField("__discriminator");
                String result = null;
                // A mapped discriminator type is shown by its IDL name, any other by its Java
                // class name.
                String type = mapping.get(disc.getType());
                if(type != null)
                    result = "<span style=\"color:blue;\">union</span> " + c.getName() + " <span style=\"color:blue;\">switch</span>(" + type + "){";
                else
                    result = "<span style=\"color:blue;\">union</span> " + c.getName() + " <span style=\"color:blue;\">switch</span>(" + disc.getType().getName() + "){";

                Map<String, String>  cases = new LinkedHashMap<String, String> ();

                for (Field f : c.getDeclaredFields())
                {
                    // A field named with three leading underscores is a branch whose setter has
                    // the name without them. Calling that setter on a new instance sets the
                    // discriminator, whose value becomes the case label; for a field ___x of type
                    // int, x(0) is called.
                    if(f.getName().startsWith("___"))
                    {
                        try
                        {
                            Object union = c.newInstance();
                            Method m = c.getDeclaredMethod(f.getName().substring(3), new Class[] {f.getType()});
                            Object val = primitiveValues.get(f.getType());
                            if(val == null)
                                val = f.getType().newInstance();
                            m.invoke(union, new Object[] { val });
                            // The discriminator is read by reflection with access checks turned
                            // off.
                            disc.setAccessible(true);
                            String casetype = mapping.get(f.getType());
                            if(casetype != null)
                                cases.put("<span style=\"color:blue;\">case</span> " + disc.get(union) + " : " + casetype, f.getName().substring(3) + ";");
                            else
                                cases.put("<span style=\"color:blue;\">case</span> " + disc.get(union) + " : " + f.getType(), f.getName().substring(3) + ";");
                        }
                        catch(Exception e2)
                        {
                            // Any reflection failure, such as a missing setter or constructor,
                            // still lists the branch, with an unknown case label.
                            cases.put("case ? : " + f.getType(), f.getName().substring(3) + ";");
                        }

                    }
                }

                result += Utils.definitions("union", cases);

                return result + "};<br/><br/>";

            } catch(NoSuchFieldException e2) {
                // Neither enum nor union: describe it as a struct below
            }

            // Struct members keep the order returned by getFields, because the map is a
            // LinkedHashMap.
            String result = "";
            Map<String, String>  fields = new LinkedHashMap<String, String> ();

            for(Field f: c.getFields()) {
                // For arrays the element type decides the member type. A mapped element type
                // prints as, for example, long[]; any other element type has its own description
                // prepended and is named by its class name.
                if(f.getType().isArray()) {
                    String type = mapping.get(f.getType().getComponentType());
                    if(type != null) {
                        fields.put(f.getName() + ";", type + "[]");
                    } else {
                        result += typeDesc(f.getType().getComponentType());
                        fields.put(f.getName() + ";", f.getType().getComponentType().getName() + "[]");
                    }
                } else {
                    String type = mapping.get(f.getType());
                    if(type != null) {
                        fields.put(f.getName() + ";", type);
                    } else {
                        // A nested type is described before the struct that uses it, and each
                        // field using that type adds its own description.
                        result += typeDesc(f.getType());
                        fields.put(f.getName() + ";", f.getType().getName());
                    }
                }
            }
            result += "<span style=\"color:blue;\">struct</span> " + c.getName() + "{";
            result += Utils.definitions("struct", fields);
            result += "};";


            KeyList keylist = c.getAnnotation(KeyList.class);

            if(keylist != null) {
                result += "<br/>#pragma keylist " + c.getName();
                for(String key : keylist.keys()) {
                    result += (" " + key);
                }
            }

            result += "<br/><br/>";

            return result;
        }
    }


    public static String report(AbstractTopic<?> absTopic, String[] id, int pos) {

        // Path segments: LO = local writer (WR) or reader (RE), DI = discovery

        if(id.length <= pos + 2) {
            // The topic page is shown when at most two segments remain from pos. Deeper paths need
            // LO, then WR or RE, then an id, or else start with DI.
            String result = "";
            // Only TopicImpl instances get content. Any other topic yields an empty page.
            if(absTopic instanceof TopicImpl) {
                DDSITopic t = ((TopicImpl)absTopic).getDDSITopic();
                result = TopicReporter.report(t, id, pos+1);
                result += ("<h3>Type description</h3>");
                Class<?> c = absTopic.getTypeSupport().getType();
                result += typeDesc(c);
            } 
            return result;       
        } else {
            if(id[pos].equals("LO")) {
                if(id[pos+1].equals("WR")) {
                    // The id is hexadecimal, as written by tree's %08x. The writer's reporter
                    // continues after the three segments LO, WR and the id.
                    int writerident = Integer.parseInt(id[pos+2], 16);
                    for(DataWriterImpl<?> dw: absTopic.associated_writers) {
                        if(System.identityHashCode(dw) == writerident) {
                            return DataWriterImplReporter.report(dw, id, pos+3);
                        }
                    }
                    return "UNKNOWN WRITER";
                } else if(id[pos+1].equals("RE")) {
                    int readerident = Integer.parseInt(id[pos+2], 16);
                    for(DataReader<?> dr: absTopic.getAssociatedDataReaders()) {
                        if(System.identityHashCode(dr) == readerident) {
                            // The cast expects each associated reader to be an AbstractDataReader.
                            return DataReaderImplReporter.report((AbstractDataReader<?>)dr, id, pos+3);
                        }
                    }
                    return "UNKNOWN READER";
                } else {
                    return "INVALID PATH";
                }
            } else if(id[pos].equals("DI")) {
                // DI goes to the discovery reporter with the parent's DDSI participant. The casts
                // expect a DomainParticipantImpl parent whose DDSI participant is a Participant.
                return DiscoveryReporter.report((Participant) ((DomainParticipantImpl)absTopic.getParent()).getDDSIParticipant(), id, pos + 1);
            } else {
                return "INVALID PATH";
            }
        }


    }

    public static Utils.TreeNode tree(AbstractTopic<?> t, Participant p) {
        // Local writers and readers go under node LO, with ids WR/ or RE/ plus eight hex digits
        // that report later parses.
        Utils.TreeNode local = new Utils.TreeNode("Local entities ", "LO", false);

        for(DataWriterImpl<?> dw: t.associated_writers) {
            local.addChild(new Utils.TreeNode("DataWriter", "treelabel",
                    String.format("%s/%08x", "WR", System.identityHashCode(dw)),
                    true,
                    new Utils.TreeNode[0]));
        }
        for(DataReader<?> dr: t.getAssociatedDataReaders()) {
            local.addChild(new Utils.TreeNode("DataReader", "treelabel",
                    String.format("%s/%08x", "RE", System.identityHashCode(dr)),
                    true,
                    new Utils.TreeNode[0]));
        }

        // Builtin topics get no remote subtree. Other topics are cast to TopicImpl to reach their
        // DDSI topic, and getDDSITopic throws if the topic is closed.
        if(!t.isBuiltinTopic()) {
            Utils.TreeNode remote = TopicReporter.remotetree(((TopicImpl<?>)t).getDDSITopic(), p);
            // The label shows name <type> with the angle brackets escaped for HTML, and the node
            // id is the topic name itself.
            return new Utils.TreeNode(t.getName() + " &lt;" + t.getTypeName() + "&gt;",
                    "treelabel",
                    t.getName(),
                    true,
                    new Utils.TreeNode[]{local, remote});
        } else {
            return new Utils.TreeNode(t.getName() + " &lt;" + t.getTypeName() + "&gt;",
                    "treelabel",
                    t.getName(),
                    true,
                    new Utils.TreeNode[]{local});
        }
    }
}
