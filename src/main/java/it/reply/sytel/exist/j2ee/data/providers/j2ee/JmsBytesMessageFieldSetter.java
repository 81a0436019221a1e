/*
 * Writes a field's bytes into the body of a JMS BytesMessage, on top of the property and
 * correlation-id writers inherited from the parent. The method is chosen through reflection from
 * the @api attribute.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.log.EAILogger;

import javax.jms.BytesMessage;
import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * This class allows to set the content of a BytesMessage
 */
public class JmsBytesMessageFieldSetter extends JmsMessageFieldSetter
{
  private static Logger logger = EAILogger.getLogger(JmsBytesMessageFieldSetter.class);


  public void init(Configuration configNode) throws InitializationException
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("JmsBytesMessageFieldSetter::init");
    }
    try
    {
      // Parent init resolves its own api names first. SET_BYTES is tried afterwards, and an
      // exception is raised only when no name matched, which includes a missing @api.
      super.init(configNode);
      String messageApi = configNode.get("@api");
      messageApi = messageApi.toUpperCase();
      
      Class parameterTypes[] = new Class[2];
      parameterTypes[0] = JmsMessageOutputDataProvider.class;
      parameterTypes[1] = ODPField.class;
      
      if (messageApi.equals("SET_BYTES"))
      {
        theApi = this.getClass().getMethod("writeBytes", parameterTypes);
      }
      
      if (theApi == null)
      {
        throw new ObjectDataProviderException("Invalid value for @api: " + messageApi);
      }
    }
    catch (Exception exc)
    {
      throw new InitializationException("Can't initialize JmsBytesMessageFieldSetter", exc);
    }
  }


  /**
   * Writes the field's bytes at the message's current position, so two calls on one message write
   * both arrays one after the other. A message of another type, or any failure, is logged as a
   * warning and not thrown, even though EBException is declared.
   */
  public void writeBytes(JmsMessageOutputDataProvider outputDataProvider, ODPField fieldPtr) throws EBException
  {
    try
    {
      Message tester = outputDataProvider.getMessage();
      if (tester instanceof BytesMessage)
      {
        BytesMessage msg = (BytesMessage)tester;
        byte[] value = fieldPtr.asBytes();
        msg.writeBytes(value);
        if (logger.isDebugEnabled())
        {
          logger.debug("JmsBytesMessageFieldSetter::writeBytes: message body bytes set to '" + value + "'");
        }
      }
      else
      {
        throw new ObjectDataProviderException("Invalid Message type. BytesMessage required, received " + tester.getClass().getName());
      }
    }
    catch (Exception exc)
    {
      logger.warn("Error setting jms message body bytes", exc);
    }
  }

}
