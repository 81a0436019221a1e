/*
 * Identifies an EBVM operation by configuration file and XPath, with "file:xpath" as its key
 * string, and records whether the selected element's @type is call, enqueue or dequeue. init loads
 * that configuration node to read the type, and getConfiguration builds a new Configuration from
 * the same file and XPath on every call.
 */
package it.reply.sytel.exist.connector.channels.ebvm;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.channels.EBJChannelException;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.virtual.OperationKey;

import org.apache.log4j.Logger;

public class EBJVMOperationKey extends OperationKey {
  private static Logger logger = EAILogger.getLogger(EBJVMOperationKey.class);
  private String file   = "";
  private String xpath  = "";
  private String key    = "";
  private String type   = ""; // call,dequeue,enqueue
  
  public EBJVMOperationKey(String file, String xpath) {    
    init(file,xpath);
  }

  public void init(String file, String xpath) {
    this.file   = file;
    logger.debug("file: ("+file+")");
    this.xpath  = xpath;
    logger.debug("xpath: ("+xpath+")");
    // For file "client.xml" and XPath "/A/B" the key is "client.xml:/A/B".
    this.key    = file+":"+xpath;
    logger.debug("key: ("+key+")");

    try {
      Configuration config = getConfiguration();
      String opType =  config.get("@type");
      if (opType.equals("call"))
        this.type = "call";
      else if (opType.equals("enqueue"))
         this.type = "enqueue";
       else if (opType.equals("dequeue"))
        this.type = "dequeue";
    } catch (Exception exc) {
     // A missing node or attribute, including a null @type reaching equals, ends up here.
     this.type = null;
    }
  }
  
  public String getKey() {
    return key;
  }

  public String getFile() {
    return file;
  }

  public String getType() {
    return type;
  }

  public Configuration getConfiguration() throws EBException{
    Configuration config = null;
    try {
      // No result is cached; every call reads the file again.
      config = new Configuration(this.file,this.xpath);
    } catch (ConfigurationException xmle) {
      throw new EBJChannelException("EBJ_XML_CONFIG_ERROR",
        new String[][]{{"className",
        "EBJOperationKey"},{"Message.",xmle.getMessage()}},xmle);
    }
    return config;
  }
}
