context.setAttribute("outputEBData", "not a message", javax.script.ScriptContext.ENGINE_SCOPE);
