/*
 * Runs a script, loaded as a classpath resource, through a javax.script engine to transform an
 * EBData. init(Configuration) reads the language (default ECMAScript), the mandatory script file
 * and a preCompile flag. The private init then finds the engine, reads the script text and, when
 * allowed and supported, compiles it once. execute puts inputEBData and environment into new
 * bindings, evaluates the script, and returns the EBData the script left in outputEBData.
 */
package it.reply.sytel.exist.internal.data;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.EBInternalException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ScriptChangeEBData implements ChangeEBData {

	private static Logger logger = EAILogger.getLogger( ScriptChangeEBData.class );

	String scriptEngineName = "ECMAScript";
	String scriptFile = null;
	boolean preCompile = true;
	
	String script = null;
	ScriptEngine scriptEngine = null;
	CompiledScript compiledScript = null;
	/**
	 * Becomes true only after the engine lookup, script read and optional compilation all succeed,
	 * and execute checks it to retry setup.
	 */
	private boolean initialized = false;
	
	/**
	 * The resource URL is treated as a filesystem path, so the script must sit in an unpacked
	 * directory. The text is read with the platform default charset.
	 */
	private void readScript() throws IOException {
		ClassLoader classLoader = this.getClass().getClassLoader();
		
		URL url = classLoader.getResource(scriptFile);
		
		String fileName = url.getFile();
		
		File file = new File(fileName);
		
		script = FileUtils.readFileToString(file);
	}

	private void init() throws IOException, ScriptException, ConfigurationException {
		ScriptEngineManager sem = new ScriptEngineManager();
		scriptEngine = sem.getEngineByName(scriptEngineName);
		
		if (scriptEngine == null) {
			throw new ConfigurationException("Script engine not found for '" + scriptEngineName+"'");
		}
		
		// Reading script as a classpath resource
		readScript();

		// Compilation happens once here; when it is skipped, eval parses the source text again on
		// every execute.
		if (preCompile && scriptEngine instanceof Compilable) {
			logger.debug(scriptEngine.getClass().getName()+" is compilable");
			compiledScript = ((Compilable)scriptEngine).compile(script);
		} else {
			logger.debug(scriptEngine.getClass().getName()+" is non compilable");
		}
		
		initialized = true;
	}
	
	public void init(Configuration nodeConf) throws ConfigurationException {
		try {
			scriptEngineName = nodeConf.get("@language", "ECMAScript");
			
			scriptFile = nodeConf.get("@scriptFile", null);
			preCompile = nodeConf.getBoolean("@preCompile", true);
			logger.debug("ScriptChangeEBData init: language='"+scriptEngineName+"', scriptFile='"+scriptFile+"', preCompile="+preCompile);
			
			if (scriptFile == null) throw new ConfigurationException("@scriptFile is mandatory for ScriptChangeEBData");
			
			init();
		} catch (ConfigurationException cExc) {
			throw cExc;
		} catch (Exception exc) {
			throw new ConfigurationException("Error occurred initializing ScriptChangeEBData: " + exc.getMessage(), exc);
		}
	}

	
	public EBData execute(EBData inputEBData, HashMap environmentMap)
			throws EBException {
		try {
			// If init(Configuration) failed after the script file was set, each later execute
			// attempts the engine setup again.
			if (! initialized) {
				init();
			}
			
			// Fresh bindings on every call keep variables from leaking between executions. The
			// script's outputEBData is read back from them. The engine's own bindings also take the
			// script's top-level assignments.
			Bindings bindings = scriptEngine.createBindings();
			
			bindings.put("inputEBData", inputEBData);
			bindings.put("environment", environmentMap);
			
			eval(bindings);
			
			Object outputEbData = bindings.get("outputEBData");
			
			// A script that never assigns outputEBData, or assigns null to it, is treated as an
			// error rather than an empty result.
			if (outputEbData == null) {
				throw new EBInternalException("SCRIPT_ERROR", new String [][] {{"scope",scriptFile}, {"script", scriptFile}, {"message","Script must have an output binding variable called 'outputEBData'"}});
			}
			if (outputEbData instanceof EBData) {
				return (EBData) outputEbData;
			} else {
				throw new EBInternalException("SCRIPT_ERROR", new String [][] {{"scope",scriptFile}, {"script", scriptFile}, {"message","Cannot cast " + outputEbData.getClass().getName() + " to " + EBData.class.getName()}});
			}
		} catch (Exception exc) {
			// Here the scope entry is empty, whereas the checks above put the script file in it.
			throw new EBInternalException("SCRIPT_ERROR", new String [][] {{"scope",""}, {"script", scriptFile}, {"message",exc.toString()}}, exc);
		}
	}
	
	/**
	 * Uses the compiled form when there is one, and otherwise evaluates the source text, which
	 * happens when preCompile is off or the engine is not Compilable.
	 */
	private void	eval( Bindings 		bindings	)
	throws ScriptException, IOException {
		if (compiledScript != null) {
			compiledScript.eval(bindings);
		} else {
			scriptEngine.eval(script, bindings);
		}
	}

	public void cleanUp() {
	}

}
