package com.quavivex.cafe.utils;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.omg.dds.sub.DataReader;
import org.slf4j.Logger;

/**
 * Tries to eval the given JavaScript code to {@link Boolean}.<br/>
 * 
 * Variables
 * <ul>
 * <li><code>data</code> : the data value to be filtered</li>
 * <li><code>params</code> : an array of {@link Object} as parameters of the filter</li>
 * </ul>
 */
public class JavaScriptFilter<DATA_TYPE> implements DataReader.Filter<DATA_TYPE> {

	private static final Logger LOG = CafeLoggers.filterLogger;
	/** The name of the script variable holding the data value */
	private static final String DATA_VAR_NAME = "data";
	/** The name of the script variable holding the parameters */
	private static final String PARAMS_VAR_NAME = "params";
	
	/**
	 * One engine is shared by every filter; each filter keeps its own Bindings, so one filter's
	 * variables do not reach another.
	 */
	private static final ScriptEngine ENGINE	= new ScriptEngineManager().getEngineByName("js");
	private String jsCode;
	private CompiledScript script;
	private Bindings bindings;
	
	public JavaScriptFilter(String jsCode) throws ScriptException {
		if (ENGINE == null) {
			throw new ScriptException("No script engine named \"js\" is available");
		}
		bindings = ENGINE.createBindings();
		this.script = ((Compilable) ENGINE).compile(jsCode);
		this.jsCode = jsCode;
	}
	
	public JavaScriptFilter(String expr, DATA_TYPE data, Object...params) throws ScriptException {
		this(expr);
		
		bindings.put(DATA_VAR_NAME, data);
		bindings.put(PARAMS_VAR_NAME, params);
		
		// check expression validity
		if (!(script.eval(bindings) instanceof Boolean)) {
			throw new ScriptException("The script must return a boolean");
		}
		LOG.debug("JavaScriptFilter '{}' is valid", expr);
	}

	@Override
	public boolean match(DATA_TYPE data, Object... params) {
		bindings.put(DATA_VAR_NAME, data);
		bindings.put(PARAMS_VAR_NAME, params);
		try {
			return (Boolean) script.eval(bindings);
		} catch (Throwable e) {
			LOG.error("Failed to apply JavaScriptFilter '{}' : {}", jsCode, e.getMessage());
			return true;
		}
	}
}
