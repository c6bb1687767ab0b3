/*
 * Runs JavaScript through the Nashorn engine, either loading a classpath script file or evaluating
 * a source string, and casts the last evaluated value to the caller's type. Each call builds a new
 * engine, so nothing persists between calls.
 */
package com.elsazo.framework.common.tools;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class LoadJsTools {
	
	private LoadJsTools() {
		
	}

	@SuppressWarnings("unchecked")
	public static <T> T load(String js) throws ScriptException{
		
		String scriptPath = LoadJsTools.class.getResource(js).getFile();
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine nashorn = scriptEngineManager.getEngineByName("nashorn");
		
		String eval = "load(\"{0}\")";
		
		return (T) nashorn.eval(StringTools.format(eval, scriptPath));
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T runJs(String js) throws ScriptException{
		
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine nashorn = scriptEngineManager.getEngineByName("nashorn");
		
		// The script is handed over as a variable, so its quotes, braces and line breaks stay as
		// written.
		String eval = "eval(script)";
		nashorn.put("script", js);
		
		return (T) nashorn.eval(eval);
	}
}
