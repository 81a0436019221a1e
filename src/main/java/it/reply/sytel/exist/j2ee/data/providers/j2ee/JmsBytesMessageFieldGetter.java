/*
 * Reads the whole body of a JMS BytesMessage into a field. init first lets the parent resolve its
 * property and correlation-id readers, then also maps the GET_BYTES api to readBytes, and fails
 * only when neither step chose a method. The parent's evaluateField later calls the chosen method
 * through reflection.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.BytesBasedODPField;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayOutputStream;

import javax.jms.BytesMessage;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class JmsBytesMessageFieldGetter extends JmsMessageFieldGetter
{
  private static Logger logger = EAILogger.getLogger(JmsBytesMessageFieldGetter.class);


  public void init(Configuration configNode) throws InitializationException
  {
    logger.debug("JmsBytesMessageFieldGetter::init");
    try
    {
      // The parent call sets theApi for its own api names, so this subclass still supports them;
      // getMethod on getClass finds those inherited readers.
      super.init(configNode);
      String messageApi = configNode.get("@api");
      messageApi = messageApi.toUpperCase();
      
      Class parameterTypes[] = new Class[1];
      parameterTypes[0] = JmsMessageInputDataProvider.class;
      
      if (messageApi.equals("GET_BYTES"))
      {
        theApi = this.getClass().getMethod("readBytes", parameterTypes);
      }
      
      // A missing @api makes toUpperCase throw, and that error is wrapped into
      // InitializationException just like an unknown name.
      if (theApi == null)
      {
        throw new ObjectDataProviderException("Invalid value for @api: " + messageApi);
      }
    }
    catch (Exception exc)
    {
      logger.error("Can't initialize JmsMessageFieldGetter", exc);
      throw new InitializationException("Can't initialize JmsMessageFieldGetter", exc);
    }
  }


  /**
   * Copies the body in 1024-byte chunks until readBytes returns -1; a 2500-byte body arrives as
   * 1024, 1024 and 452 bytes. A message of another type, or any read error, is logged and yields
   * an empty byte array, never null.
   */
  public ODPField readBytes(JmsMessageInputDataProvider inputDataProvider)
  {
    logger.debug("JmsBytesMessageFieldGetter::readBytes");
    byte[] value = new byte[0];
    try
    {
      Message tester = inputDataProvider.getMessage();
      if (tester instanceof BytesMessage)
      {
        BytesMessage msg = (BytesMessage)tester;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte buffer[] = new byte[1024];
        int size = 0;
        while ((size = msg.readBytes(buffer)) != -1)
        {
          baos.write(buffer, 0, size);
        }
        value = baos.toByteArray();
      }
      else
      {
        throw new ObjectDataProviderException("Invalid Message type. BytesMessage required, received " + tester.getClass().getName());
      }
    }
    catch (Exception exc)
    {
      logger.warn("Error reading bytes from jms message", exc);
    }
    return new BytesBasedODPField(value);
  }

}
