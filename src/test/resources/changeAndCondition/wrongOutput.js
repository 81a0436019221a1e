outputEBData = "not a message";
