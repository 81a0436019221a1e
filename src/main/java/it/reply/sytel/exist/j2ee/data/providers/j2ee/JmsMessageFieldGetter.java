/*
 * Reads a value from a JMS request message for the data-provider layer. init maps the @api
 * attribute to one of three reader methods and stores the @propertyName attribute. evaluateField
 * later invokes that method through reflection, passing the provider. Subclasses extend the set of
 * api names by assigning theApi after calling this init.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.FieldGetter;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.StringBasedODPField;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class JmsMessageFieldGetter implements FieldGetter
{
  private static Logger logger = EAILogger.getLogger(JmsMessageFieldGetter.class);
  /**
   * Reader chosen by init. It stays null for unrecognised api names, and evaluateField then
   * returns null.
   */
  protected Method theApi;
  private String propertyName;


  public ODPField evaluateField(InputDataProvider inputDataProvider)
  {
    try
    {
      // Other provider types are not handled and give null rather than an error.
      if (!(inputDataProvider instanceof JmsMessageInputDataProvider))
      {
        return null;
      }

      if (theApi == null)
      {
        return null;
      }

      JmsMessageInputDataProvider messageInputDataProvider = (JmsMessageInputDataProvider)inputDataProvider;

      Object args[] = new Object[1];
      args[0] = messageInputDataProvider;

      // Reflection passes the provider as the only argument. Any exception from the call is
      // logged, and null is returned.
      return (ODPField)theApi.invoke(this, args);
    }
    catch (Exception exc)
    {
      logger.error("Can't evaluate JmsMessage method '" + theApi.getName() + "'", exc);
    }
    return null;
  }


  public void init(Configuration configNode) throws InitializationException
  {
    logger.debug("JmsMessageFieldGetter::init");
    try
    {
      String messageApi = configNode.get("@api");
      // Matching ignores case because the name is upper-cased first. A missing @api throws here
      // and ends up as an InitializationException.
      messageApi = messageApi.toUpperCase();

      logger.debug("@api: '" + messageApi + '\'');

      Class parameterTypes[] = new Class[1];
      parameterTypes[0] = JmsMessageInputDataProvider.class;

      if (messageApi.equals("GET_STRING_PROPERTY"))
      {
        theApi = this.getClass().getMethod("getStringProperty", parameterTypes);
      }
      if (messageApi.equals("GET_INT_PROPERTY"))
      {
        theApi = this.getClass().getMethod("getIntProperty", parameterTypes);
      }
      if (messageApi.equals("GET_JMS_CORRELATION_ID"))
      {
        theApi = this.getClass().getMethod("getJMSCorrelationID", parameterTypes);
      }

      // Defaults to an empty name when the attribute is absent; only the property readers use it.
      propertyName = configNode.get("@propertyName", "");
    }
    catch (Exception exc)
    {
      logger.error("Can't initialize JmsMessageFieldGetter", exc);
      throw new InitializationException("Can't initialize JmsMessageFieldGetter", exc);
    }
  }

  
  /**
   * On failure the field carries an empty string. An absent property makes JMS return null, and
   * that null is passed to the field as is.
   */
  public ODPField getStringProperty(JmsMessageInputDataProvider inputDataProvider)
  {
    logger.debug("JmsMessageFieldGetter::getStringProperty: " + propertyName);
    String value = "";
    try
    {
      value = inputDataProvider.getMessage().getStringProperty(propertyName);
    }
    catch (Exception exc)
    {
      logger.warn("Error reading property '" + propertyName + "' from jms message", exc);
    }
    logger.debug("JmsMessageFieldGetter::getStringProperty: Value = '" + value + "'");
    return new StringBasedODPField(value);
  }

  /**
   * Errors, including a missing or non-numeric property, are logged and give the field "0"; a
   * successful read is converted to its decimal text.
   */
  public ODPField getIntProperty(JmsMessageInputDataProvider inputDataProvider)
  {
    logger.debug("JmsMessageFieldGetter::getIntProperty: " + propertyName);
    int value = 0;
    try
    {
      value = inputDataProvider.getMessage().getIntProperty(propertyName);
    }
    catch (Exception exc)
    {
      logger.warn("Error reading property '" + propertyName + "' from jms message", exc);
    }
    logger.debug("JmsMessageFieldGetter::getStringProperty: Value = '" + value + "'");
    return new StringBasedODPField("" + value);
  }

  /**
   * Returns an empty-string field when reading fails.
   */
  public ODPField getJMSCorrelationID(JmsMessageInputDataProvider inputDataProvider)
  {
    logger.debug("JmsMessageFieldGetter::getJMSCorrelationID");
    String value = "";
    try
    {
      value = inputDataProvider.getMessage().getJMSCorrelationID();
    }
    catch (Exception exc)
    {
      logger.warn("Error reading JMSCorrelationID", exc);
    }
    logger.debug("JmsMessageFieldGetter::getJMSCorrelationID: Value = '" + value + "'");
    return new StringBasedODPField(value);
  }

}
