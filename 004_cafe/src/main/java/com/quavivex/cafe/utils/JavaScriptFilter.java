package com.quavivex.cafe.utils;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.omg.dds.sub.Filter;
import org.slf4j.Logger;

/**
 * The script sees the sample as "data" and the match parameters as "params". Its boolean result
 * decides the match.
 */
public class JavaScriptFilter<DATA_TYPE> implements Filter<DATA_TYPE> {
    private static final Logger LOG = Loggers.LOGGER_FILTER_JS;
    private static final String DATA_VAR_NAME = "data";
    private static final String PARAMS_VAR_NAME = "params";
    /**
     * One engine is shared by all filters. If the platform has no "js" engine this is null, and
     * constructing any filter throws a ScriptException.
     */
    private static final ScriptEngine ENGINE = new ScriptEngineManager().getEngineByName("js");
    private String jsCode;
    private CompiledScript script;
    /**
     * Each filter has its own bindings, and every evaluation overwrites them.
     */
    private Bindings bindings;

    /**
     * Create a new JavaScriptFilter using the compiled script written in <code>jsCode</code> without any validation
     * @param jsCode
     * @throws ScriptException
     */
    public JavaScriptFilter(String jsCode) throws ScriptException {
        if (ENGINE == null)
            throw new ScriptException("No script engine named \"js\" is available");
        this.bindings = ENGINE.createBindings();
        // Requires the engine to implement Compilable; otherwise the cast throws
        // ClassCastException.
        this.script = ((Compilable) ENGINE).compile(jsCode);
        this.jsCode = jsCode;
    }

    /**
     * Create a new JavaScriptFilter using the compiled script written in <code>jsCode</code>.
     * The provided validation data <code>validationData<code/> and parameters <code>validationParams</code>
     * are used to check that the script compiles and that it returns a boolean.
     * @param jsCode
     * @param validationData
     * @param validationParams
     * @throws ScriptException
     */
    public JavaScriptFilter(String jsCode, DATA_TYPE validationData, Object... validationParams) throws ScriptException {
        this(jsCode);
        this.bindings.put(DATA_VAR_NAME, validationData);
        this.bindings.put(PARAMS_VAR_NAME, validationParams);
        // Runs the script once on the sample data. Script errors propagate as ScriptException.
        Object result = this.script.eval(bindings);
        if(!(result instanceof Boolean))
            throw new ScriptException("The script must return a boolean");
        LOG.debug("JavaScriptFilter '{}' is valid", jsCode);
    }

    @Override
    public boolean match(DATA_TYPE data, Object... parameters) {
        this.bindings.put(DATA_VAR_NAME, data);
        this.bindings.put(PARAMS_VAR_NAME, parameters);
        try {
            return (Boolean) this.script.eval(bindings);
        } catch (Throwable e) {
            LOG.error("Failed to apply JavaScriptFilter '{}' : {}", jsCode, e.getMessage());
            // Any failure, including a non-boolean result, counts as a match, so samples are kept
            // rather than filtered out.
            return true;
        }
    }
}
