var out = new (Java.type("it.reply.sytel.exist.data.EBData"))(inputEBData);
out.setExtendedField(environment.get("reply") == null ? "in" : "out", "stamped");
outputEBData = out;
