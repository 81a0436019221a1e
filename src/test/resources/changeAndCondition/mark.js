var out = new (Java.type("it.reply.sytel.exist.data.EBData"))(inputEBData);
out.setExtendedField("mark", environment.get("mark"));
outputEBData = out;
