/*
 * Writes a field into a JMS output message for the data-provider layer. init picks one of three
 * writer methods from the @api attribute and stores @propertyName. setField checks the provider
 * type and invokes the chosen writer through reflection with the provider and the field. Errors
 * are logged at every level rather than thrown, so callers see no exception.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.providers.FieldSetter;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class JmsMessageFieldSetter implements FieldSetter
{
  private static Logger logger = EAILogger.getLogger(JmsMessageFieldSetter.class);
  /**
   * Writer chosen by init. It is null when the api name matched nothing; setField's invoke then
   * fails, and that failure is logged.
   */
  protected Method theApi = null;
  private String propertyName;


  public void setField(OutputDataProvider outputDataProvider, ODPField fieldPtr)
  {
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("JmsMessageFieldSetter::setField. Begin");
      }

      // A wrong provider type is only logged, and nothing is written.
      if (!(outputDataProvider instanceof JmsMessageOutputDataProvider))
      {
        logger.error("JmsMessageFieldSetter::setField: Invalid OutputDataProvider reveived: '" + outputDataProvider.getClass().getName() + "' expected: '" + JmsMessageOutputDataProvider.class.getName()
            + "'");
      }
      else
      {
        JmsMessageOutputDataProvider messageOutputDataProvider = (JmsMessageOutputDataProvider)outputDataProvider;

        Object[] args = new Object[2];
        args[0] = messageOutputDataProvider;
        args[1] = fieldPtr;

        theApi.invoke(this, args);
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("JmsMessageFieldSetter::setField. End");
      }
    }
    catch (Exception exc)
    {
      // The null check keeps the log message working when init selected no writer.
      logger.error("Can't invoke JmsMessage setter method '" + (theApi != null ? theApi.getName() : null) + "'", exc);
    }
  }


  public void init(Configuration configNode) throws InitializationException
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("JmsMessageFieldSetter::init");
    }
    try
    {
      String messageApi = configNode.get("@api");
      // Upper-casing makes matching ignore case. A missing @api throws and is wrapped in
      // InitializationException.
      messageApi = messageApi.toUpperCase();

      Class parameterTypes[] = new Class[2];
      parameterTypes[0] = JmsMessageOutputDataProvider.class;
      parameterTypes[1] = ODPField.class;

      if (messageApi.equals("SET_STRING_PROPERTY"))
      {
        theApi = this.getClass().getMethod("writeStringProperty", parameterTypes);
      }
      if (messageApi.equals("SET_INT_PROPERTY"))
      {
        theApi = this.getClass().getMethod("writeIntProperty", parameterTypes);
      }
      if (messageApi.equals("SET_JMS_CORRELATION_ID"))
      {
        theApi = this.getClass().getMethod("setJMSCorrelationID", parameterTypes);
      }

      // Empty name when the attribute is absent; only the two property writers use it.
      propertyName = configNode.get("@propertyName", "");
    }
    catch (Exception exc)
    {
      throw new InitializationException("Can't initialize JmsMessageFieldSetter", exc);
    }
  }


  /**
   * Sets the string property named by propertyName to the field's text. Failures are logged, not
   * thrown.
   */
  public void writeStringProperty(JmsMessageOutputDataProvider outputDataProvider, ODPField fieldPtr) throws EBException
  {
    try
    {
      String value = fieldPtr.asString();
      outputDataProvider.getMessage().setStringProperty(propertyName, value);
      if (logger.isDebugEnabled())
      {
        logger.debug("JmsMessageFieldSetter::writeStringProperty: property " + propertyName + "' set to '" + value + "'");
      }
    }
    catch (Exception exc)
    {
      logger.warn("Error setting jms message property " + propertyName + "'", exc);
    }
  }

  public void writeIntProperty(JmsMessageOutputDataProvider outputDataProvider, ODPField fieldPtr) throws EBException
  {
    try
    {
      // The field text must be a decimal int: "42" sets 42, while "4.2" or "abc" throws
      // NumberFormatException, which is logged and leaves the property unset.
      int value = Integer.parseInt(fieldPtr.asString());
      outputDataProvider.getMessage().setIntProperty(propertyName, value);
      if (logger.isDebugEnabled())
      {
        logger.debug("JmsMessageFieldSetter::writeStringProperty: property " + propertyName + "' set to '" + value + "'");
      }
    }
    catch (Exception exc)
    {
      logger.warn("Error setting jms message property " + propertyName + "'", exc);
    }
  }

  /**
   * Copies the field's text into the message's correlation id, logging any failure.
   */
  public void setJMSCorrelationID(JmsMessageOutputDataProvider outputDataProvider, ODPField fieldPtr) throws EBException
  {
    try
    {
      String value = fieldPtr.asString();
      outputDataProvider.getMessage().setJMSCorrelationID(value);
      if (logger.isDebugEnabled())
      {
        logger.debug("JmsMessageFieldSetter::setJMSCorrelationID: set to '" + value + "'");
      }
    }
    catch (Exception exc)
    {
      logger.warn("Error setting JMSCorrelationID", exc);
    }
  }

}
