/*
 * A DataReader filter whose rule is a JavaScript expression. The expression is compiled once with
 * the JVM's "js" script engine and evaluated for each sample. Before each evaluation, the sample
 * is bound as "data" and the extra arguments as "params". A failed evaluation keeps the sample
 * instead of dropping it.
 */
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
 * Topic filter in JavaScript
 * 
 */

public class JavaScriptFilter<DATA_TYPE> implements DataReader.Filter<DATA_TYPE> {
  private static final Logger LOG = CafeLoggers.FILTER;
  private static final String DATA_VAR_NAME = "data";
  private static final String PARAMS_VAR_NAME = "params";
  /**
   * One engine shared by every filter instance; it is null when the JVM provides no engine named
   * "js".
   */
  private static final ScriptEngine ENGINE;

  static {
    // Get JavaScript engine
    ScriptEngineManager factory = new ScriptEngineManager();
    ENGINE = factory.getEngineByName("js");
  }

  private CompiledScript script;
  private String jsCode;
  /**
   * Created once per filter and reused; each match overwrites the "data" and "params" entries
   * before evaluating.
   */
  private Bindings bindings;

  public JavaScriptFilter(String _script) throws ScriptException {
    if (ENGINE == null) {
      throw new ScriptException("No script engine named \"js\" is available");
    }
    bindings = ENGINE.createBindings();
    // Throws ClassCastException if the engine does not support compilation.
    script = ((Compilable) ENGINE).compile(_script);
    jsCode = _script;
  }

  /**
   * This constructor checks the script by running it once against the sample data and params. It
   * throws ScriptException unless the result is a Boolean.
   */
  public JavaScriptFilter(String _script, DATA_TYPE data, Object... params) throws ScriptException {
    this(_script);
    bindings.put(DATA_VAR_NAME, data);
    bindings.put(PARAMS_VAR_NAME, params);
    if (!(script.eval(bindings) instanceof Boolean)) {
      throw new ScriptException("The script must return a boolean");
    }
    LOG.debug("JavaScriptFilter '{}' is valid", _script);
  }

  @Override
  public boolean match(DATA_TYPE data, Object... params) {
    bindings.put(DATA_VAR_NAME, data);
    bindings.put(PARAMS_VAR_NAME, params);
    try {
      // A null or non-Boolean result throws inside this try, through the cast or the unboxing, and
      // is treated as a match.
      return (Boolean) script.eval(bindings);
    } catch (Throwable e) {
      LOG.error("Failed to apply JavaScriptFilter '{}' : {}",jsCode,e.getMessage());
      // keep data if script is in error
      return true;
    }
  }
  
  @Override
  public String toString() {
    // Empty when no code is stored; otherwise the script without surrounding whitespace.
    String r = "";
    if (jsCode != null){
      r = jsCode.trim();
    }
    return r;
  }
}
