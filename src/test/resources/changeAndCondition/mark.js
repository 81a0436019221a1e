// Under Nashorn a top-level assignment stays in the script's own global, so the result goes
// into the engine-scope bindings explicitly.
var out = new (Java.type("it.reply.sytel.exist.data.EBData"))(inputEBData);
out.setExtendedField("mark", environment.get("mark"));
context.setAttribute("outputEBData", out, javax.script.ScriptContext.ENGINE_SCOPE);
