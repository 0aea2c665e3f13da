/*
 * Renders a parameter map as named definitions keyed like "[05] Name", with the hex taken from
 * getPID and the name from the value's first interface.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.monitor.utils.ObjectReporter;
import com.quavivex.cafe.monitor.utils.Utils;

import gnu.trove.map.TLongObjectMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterListReporter {
    public static String statusReport(TLongObjectMap<Parameter<?>> params) {
        Map<String,String> paramsDef = new LinkedHashMap<>();
        for(Parameter<?> p : params.valueCollection()){
            Object o = p.getValue();
            // Each value's class must implement at least one interface; only the simple name of
            // the first is shown.
            String className = o.getClass().getInterfaces()[0].getName();
            paramsDef.put(String.format("[%02x] %s",p.getPID(),className.substring(className.lastIndexOf('.')+1)),ObjectReporter.statusReport(o));
        }
        return Utils.definitions("params", paramsDef);
    }
}
