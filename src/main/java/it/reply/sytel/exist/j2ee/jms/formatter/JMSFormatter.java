package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.j2ee.jms.JMSMessageDump;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.thread.ThreadMap;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract class for all JMS formatters. The following "well-known" properties are defined:
 * <table border="1">
 * <tr><th>property name</td><th>corresponding EBData attribute</td><th>notes</td>
 * <tr><td>SYSTEM</td><td>SYSTEM</td><td>&nbsp;</td></tr>
 * <tr><td>SERVICE</td><td>SERVICE</td><td>&nbsp;</td></tr>
 * <tr><td>TID</td><td>TID</td><td>&nbsp;</td></tr>
 * <tr><td>APPRETCODE</td><td>application return code</td><td>&nbsp;</td></tr>
 * <tr><td>LENGTH</td><td>payload length</td><td>&nbsp;</td></tr>
 * <tr><td>ROUTING</td><td>ROUTING</td><td>&nbsp;</td></tr>
 * <tr><td>e$&lt;name&gt;</td><td>extended field &lt;name&gt;</td><td>&lt;name&gt; is the extended field's name</td></tr>
 * </table>
 * A new property is added on JMS messages: <b>TYPE</b>. It contains a text string representing
 * the originating formatter: it is used by all formatters to identify the correct class to
 * use and instantiate the correct EBData object on the consumer side.
 * 
 * A formatter must be able to export an EBData object to a generic Message and to create
 * a new EBData object from a generic message.
 * A formatter must export/import only a part those properties: others are ignored.
 */
public abstract class JMSFormatter {

	/**
	 * This class is used when getFormatter() gets no configuration, or a property map without
	 * "class".
	 */
	public static final String DEFAULT_FORMATTER_CLASS = "it.reply.sytel.exist.j2ee.jms.formatter.JMSBytesMsgFormatter";
	public static final String SYSTEM_PROPERTY= "SYSTEM";
	public static final String SERVICE_PROPERTY= "SERVICE";
	public static final String TID_PROPERTY= "TID";
	public static final String APPLICATION_RET_CODE_PROPERTY= "APPRETCODE";
	public static final String LENGTH_PROPERTY= "LENGTH";
	public static final String ROUTING_PROPERTY= "ROUTING";
	/**
	 * Every extended field travels as a property named with this prefix. For example, field "CUST"
	 * becomes "e$CUST". The prefix is stripped again on the way in.
	 */
	public static final String EXTENDED_PROPERTY= "e$";
	public static final String INTERNAL_PROPERTY= "i$";
	public static final String TYPE_PROPERTY= "TYPE";

	// generic properties container
	protected JMSPropertiesMgr propertiesMgr= null;		

	// forced values for originalSystem and originalService
	private String originalSystemField= null;
	private String originalServiceField= null;
	
	/* --------------------------------- Message dump ----------------------------------- */
	
	// direction flags
	public static final int DUMP_NONE= 0x00;
	/**
	 * DUMP_BOTH equals DUMP_INPUT | DUMP_OUTPUT. However, dumpMessage() compares for equality and
	 * does not test bits.
	 */
	public static final int DUMP_INPUT= 0x01;
	public static final int DUMP_OUTPUT= 0x02;
	public static final int DUMP_BOTH= 0x03;
	
	// string representations
	public static final String S_DUMP_NONE= "none";
	public static final String S_DUMP_INPUT= "input";
	public static final String S_DUMP_OUTPUT= "output";
	public static final String S_DUMP_BOTH= "both";
	
	// logger
	protected Logger logger= null;
	
	private Logger dumpLogger= null;

	// legal defaults for logging level and direction
	private Level dumpLogLevel= Level.DEBUG;
	private String dumpDescription= null;
	
	/**
	 * dumpDirection leaves DUMP_NONE only after dumpLogger has been assigned in the same init
	 * call. If that fails, the catch block sets it back to DUMP_NONE.
	 */
	private int dumpDirection= DUMP_NONE;

	/* ---------------------------------------------------------------------------------- */
		
	/**
	 * Initializes message dump logging from the "DumpMessage" sub-configuration.
	 * On any error, message dump is disabled.
	 * 
	 * @param configuration
	 * @throws JMSFormatterException
	 */
	public void init(Configuration configuration) throws JMSFormatterException {

		try {
			
			// dump logging initialization
			Configuration dumpConfiguration= configuration.getSubConfiguration("DumpMessage");
			// Without a "DumpMessage" sub-configuration the dump settings keep their defaults, so
			// dumping stays off.
			if (dumpConfiguration != null) {
				
				String loggerName= dumpConfiguration.get("@logger");
				dumpLogger= EAILogger.getLogger(loggerName);	
				
				// log4j maps an unrecognised level name to DEBUG.
				dumpLogLevel= Level.toLevel(dumpConfiguration.get("@level", "DEBUG"));
				dumpDescription= dumpConfiguration.get("@description");
	
				// Any direction string other than the three known ones disables dumping.
				String direction= dumpConfiguration.get("@direction", S_DUMP_NONE);
				if ( direction.equals(JMSFormatter.S_DUMP_INPUT) ) {
					dumpDirection= JMSFormatter.DUMP_INPUT;
				} else if ( direction.equals(JMSFormatter.S_DUMP_OUTPUT) ) {
					dumpDirection= JMSFormatter.DUMP_OUTPUT;
				} else if ( direction.equals(JMSFormatter.S_DUMP_BOTH) ) {
					dumpDirection= JMSFormatter.DUMP_BOTH;
				} else {
					dumpDirection= JMSFormatter.DUMP_NONE;
				}
				
			}

		} catch (Exception exc) {
			// logger is only non-null here because the factories call setLogger() before init().
			if (logger != null) {
				logger.error("Error initializing formatter.", exc);
			}
			dumpDirection= JMSFormatter.DUMP_NONE;
		}

	} // init

	public void init(HashMap properties) throws JMSFormatterException {

		try {
			String direction= (String)properties.get("dump.direction");
			// The "dump.direction" key turns on the whole dump setup. Without it, the logger,
			// level and description keys are ignored.
			if (direction != null) {

				String loggerName= (String)properties.get("dump.logger");
				dumpLogger= EAILogger.getLogger(loggerName);	

				String level= (String)properties.get("dump.level");
				if (level == null) level= "DEBUG";
				dumpLogLevel= Level.toLevel(level);

				dumpDescription= (String)properties.get("dump.description");

				if ( direction.equals(JMSFormatter.S_DUMP_INPUT) ) {
					dumpDirection= JMSFormatter.DUMP_INPUT;
				} else if ( direction.equals(JMSFormatter.S_DUMP_OUTPUT) ) {
					dumpDirection= JMSFormatter.DUMP_OUTPUT;
				} else if ( direction.equals(JMSFormatter.S_DUMP_BOTH) ) {
					dumpDirection= JMSFormatter.DUMP_BOTH;
				} else {
					dumpDirection= JMSFormatter.DUMP_NONE;
				}

			}

		} catch (Exception exc) {
			if (logger != null) {
				logger.error("Error initializing DumpMessage logging: " + exc);
			}
			dumpDirection= JMSFormatter.DUMP_NONE;
		}
		
	}
	
	public void init() {

		this.dumpDirection= DUMP_NONE;
		
	} // init
	
	/**
	 * A formatter must be able to transform an EBData object in a corresponding JMS Message,
	 * ready to be sent.
	 * 
	 * @param data
	 * @param session an open JMS session to use to create the Message
	 * @return the correct Message
	 * @throws JMSException
	 * @throws JMSFormatterException
	 */
	public abstract Message ebDataToMessage(EBData data, Session session) 
		throws JMSException, JMSFormatterException;
	
	/**
	 * A formatter must be able to transform a JMS Message in a corresponding EBData object,
	 * containing all data correctly.
	 * 
	 * @param message a JMS message
	 * @param model an EBData object to use as a model for service, system, TID and routing
	 * @return the correct EBData
	 * @throws JMSException
	 * @throws JMSFormatterException
	 */
	public abstract EBData messageToEBData(Message message, EBData model) 
		throws JMSException, JMSFormatterException;
	
	/**
	 * A formatter must be able to transform an InternalEBData object in a corresponding JMS Message,
	 * ready to be sent.
	 * 
	 * @param data
	 * @param session an open JMS session to use to create the Message
	 * @return the correct Message
	 * @throws JMSException
	 * @throws JMSFormatterException
	 */
	public abstract Message internalEbDataToMessage(InternalEBData data, Session session) 
		throws JMSException, JMSFormatterException;

	/**
	 * A formatter must be able to transform a JMS Message in a corresponding InternalEBData object,
	 * containing all data correctly.
	 * 
	 * @param message a JMS message
	 * @param model an EBData object to use as a model for service, system, TID and routing
	 * @return the correct InternalEBData
	 * @throws JMSException
	 * @throws JMSFormatterException
	 */	
	public abstract InternalEBData messageToInternalEBData(Message message, InternalEBData model) 
		throws JMSException, JMSFormatterException;
	
	/**
	 * Returns the value to use for the TYPE property, which
	 * all formatters must set.
	 * 
	 * @return value of property
	 */
	public abstract String getTypeProperty();
	
	/**
	 * When a field name is set, the incoming SYSTEM or SERVICE value is kept in that extended
	 * field, and the model's value is used in its place. See setEBDataProperties().
	 */
	void setForceSystemService(String originalSystemField, String originalServiceField) {
		this.originalSystemField= originalSystemField;
		this.originalServiceField= originalServiceField;
	}

	// shortcut to initialize generic JMS properties
	protected final void initJMSProperties(Configuration configuration) throws JMSFormatterException {
		try {
			// Without a "JMSProperties" sub-configuration, propertiesMgr stays null and no generic
			// properties are set.
			Configuration pmConfiguration= configuration.getSubConfiguration("JMSProperties");
			if (pmConfiguration != null) {
				propertiesMgr= new JMSPropertiesMgr();
				propertiesMgr.init(pmConfiguration);
			}
		} catch (Exception exc) {
			throw new JMSFormatterException(
					"J2EE_JMS_FORMATTER_INIT_ERROR",
					new String[][] { {"class", getClass().toString()} , {"cause", exc.getMessage()} });
		}
	}
	
	// shortcut to set properties based on content of EBData object (outbound)
	protected final void setMessageProperties(Message message, EBData data) 
	throws JMSException {
		
		// sets all basic properties
		message.setStringProperty(SYSTEM_PROPERTY, data.getSystem());
		message.setStringProperty(SERVICE_PROPERTY, data.getService());
		// The TID is sent as its string form and rebuilt inbound with new TID(value).
		message.setStringProperty(TID_PROPERTY, data.getTID().toString());
		message.setIntProperty(APPLICATION_RET_CODE_PROPERTY, data.getApplicationRetCode());
		// LENGTH is written on output only. setEBDataProperties() does not read it back.
		message.setIntProperty(LENGTH_PROPERTY, data.getLength());
		message.setStringProperty(ROUTING_PROPERTY, data.getRouting());
		// TYPE is what getFormatterByType(Message, JMSFormatter) later uses to choose the
		// formatter on the receiving side.
		message.setStringProperty(TYPE_PROPERTY, getTypeProperty());
		
		// sets all extended fields
		String name;
		Iterator fieldName= data.getFieldNamesIterator();
		while (fieldName.hasNext()) {
			name= (String)fieldName.next();
			// Extended fields are always sent as string properties, whatever their content.
			message.setStringProperty(EXTENDED_PROPERTY + name, data.getField(name));
		}
		
		// sets generic JMS properties (if any)
		if (propertiesMgr != null) {
			// This runs last, so a generic property with the same name as one set above replaces
			// that value.
			propertiesMgr.set(message);
		}
		
	} // setMessageProperties
	
	// shortcut to set properties based on content of Message object (inbound)
	// (a model is required for all properties that are absent in the message)
	protected final void setEBDataProperties(Message message, EBData data, EBData model) 
	throws EBException, JMSException {

		// gets all basic properties
	    String value = null;
	    
	    value = message.getStringProperty(SYSTEM_PROPERTY);
	    // Example: with originalSystemField "ORIG", SYSTEM "A" and a model system of "B", the
	    // result has system "B" and field ORIG "A". If SYSTEM is absent, the field is set to "".
	    if (originalSystemField != null) {
	    	data.setSystem(model.getSystem());
	    	data.setExtendedField(originalSystemField, (value == null) ? "": value);
	    } else {
	    	data.setSystem((value == null) ? model.getSystem() : value);
	    }
	    
	    value = message.getStringProperty(SERVICE_PROPERTY);
		if (originalServiceField != null) {
			data.setService(model.getService());
			data.setExtendedField(originalServiceField, (value == null) ? "": value);
		} else {
			data.setService((value == null) ? model.getService() : value);
		}
		
		// A message without TID inherits the model's TID. A model without a TID fails on
		// toString().
		value = message.getStringProperty(TID_PROPERTY);
		if (value == null) {
			value = model.getTID().toString();
		}
		data.setTID(new TID(value));
		
		// A missing or non-integer APPRETCODE throws on read. The catch then uses the model's
		// code.
		try {
			data.setApplicationRetCode(message.getIntProperty(APPLICATION_RET_CODE_PROPERTY));
		} catch (Exception exc) {
			// on not found, assume retcode is also model's
			data.setApplicationRetCode(model.getApplicationRetCode());
		}
		
		// A message without ROUTING inherits the model's routing. The value may still be null if
		// the model has none.
		value = message.getStringProperty(ROUTING_PROPERTY);
		if (value == null) {
			value = model.getRouting();
		}
		data.setRouting(value);
	
		// scans for extended fields
		String name;
		for (Enumeration propertiesName= message.getPropertyNames(); propertiesName.hasMoreElements() ; ) {
			name= (String)propertiesName.nextElement();
			// Only "e$" properties become extended fields here. Internal "i$" properties and the
			// basic ones are skipped.
			if ( name.startsWith(EXTENDED_PROPERTY) ) {
				value= message.getStringProperty(name);
				name= name.substring(EXTENDED_PROPERTY.length());
				if (value == null) value= model.getField(name);
				data.setExtendedField(name, value);
			}
		}
		
	} // setEBDataProperties
	
	// shortcut to set properties based on content of InternalEBData object (outbound)
	protected final void setMessageProperties(Message message, InternalEBData data) 
	throws JMSException {
		
		// sets all public properties
		setMessageProperties(message, data.getPublicEBData());
		
		// scans for internal fields
		String name;
		Iterator fieldName= data.getInternalFieldNamesIterator();
		while (fieldName.hasNext()) {
			name= (String)fieldName.next();
			// Internal fields use the "i$" prefix, so they stay apart from extended fields that
			// have the same name.
			message.setStringProperty(INTERNAL_PROPERTY + name, data.getInternalField(name));
		}
		
	} // setMessageProperties
	
	// shortcut to set properties based on content of a Message object (inbound)
	protected final void setInternalEBDataProperties(Message message, InternalEBData data, InternalEBData model) 
	throws EBException, JMSException {
		
		// gets all basic properties
		setEBDataProperties(message, data.getPublicEBData(), model.getPublicEBData());
	
		// scans for internal fields
	    String name;
	    String value;
		for (Enumeration propertiesName= message.getPropertyNames(); propertiesName.hasMoreElements() ; ) {
			name= (String)propertiesName.nextElement();
			// Public fields were filled by the call above. This loop only handles the "i$"
			// properties.
			if ( name.startsWith(INTERNAL_PROPERTY) ) {
				value= message.getStringProperty(name);
				name= name.substring(INTERNAL_PROPERTY.length());
				if (value == null) value= model.getInternalField(name);
				data.setInternalField(name, value);
			}
		}
		
	} // setInternalEBDataProperties
	
	protected void dumpMessage(Message message, int direction) {
		// Callers pass DUMP_INPUT or DUMP_OUTPUT. A dump happens when that direction matches the
		// configured one, or when both directions are configured.
		if ( (direction == dumpDirection) || (dumpDirection == JMSFormatter.DUMP_BOTH) ) {
			dumpLogger.log(dumpLogLevel, new JMSMessageDump(message, dumpDescription));
		}	
	}
	
	/**
	 * Class factory for formatters.
	 * It must be possible to instantiate a formatter using the default constructor.
	 * 
	 * @param configuration
	 * @param logger
	 * @return reference to an initialized formatter
	 * @throws ConfigurationException
	 * @throws JMSFormatterException
	 */
	public static JMSFormatter getFormatter(
			Configuration configuration,
			Logger logger) 
	throws ConfigurationException, JMSFormatterException {
		
		// With a configuration present, "@class" decides which class is used. The default class is
		// used only when the configuration itself is null.
		String formatterClass= "";
		if (configuration != null) {
			formatterClass= configuration.get("@class");
		} else {
			formatterClass= DEFAULT_FORMATTER_CLASS;
		}

		if (logger != null) {
			logger.debug("Formatter..............: " + formatterClass);
		}

		// The class needs a public no-argument constructor and must extend JMSFormatter. Otherwise
		// the error is wrapped below as J2EE_JMS_FORMATTER_INIT_ERROR.
		try {
			// instantiates class
			JMSFormatter formatter= (JMSFormatter)Class.forName(
					formatterClass).newInstance();

			// sets logger
			formatter.setLogger(logger);

			// initializes formatter
			if (configuration != null) {
				// Dump settings are initialised before the generic JMS properties, and both after
				// setLogger(). This way init errors can be logged.
				formatter.init(configuration);
				formatter.initJMSProperties(configuration);
			} else {
				formatter.init();
			}
			return formatter;
		} catch (JMSFormatterException exc) {
			if (logger != null) {
				logger.error("Error instantiating formatter: " , exc);
			}
			// A formatter's own exception is rethrown unchanged. Only other exceptions are
			// wrapped.
			throw exc;
		} catch (Exception exc) {
			if (logger != null) {
				logger.error("Error instantiating formatter: " , exc);
			}
			throw new JMSFormatterException(
					"J2EE_JMS_FORMATTER_INIT_ERROR",
					new String[][] { {"class", formatterClass} , {"cause", exc.getMessage()} });
		}
		
	} // getFormatter
	
	/**
	 * Class factory for formatters.
	 * 
	 * @param properties
	 * @param logger
	 * @return reference to an initialized formatter
	 * @throws JMSFormatterException
	 */
	public static JMSFormatter getFormatter(HashMap properties, Logger logger) throws JMSFormatterException {

		String formatterClass= null;
		if (properties != null) {
			formatterClass= (String)properties.get("class");
		}

		if (formatterClass == null) {
			formatterClass= DEFAULT_FORMATTER_CLASS;
		}
		
		if (logger != null) {
			logger.debug("Formatter..............: " + formatterClass);
		}

		try {
			// instantiates class
			JMSFormatter formatter= (JMSFormatter)Class.forName(
					formatterClass).newInstance();

			// sets logger
			formatter.setLogger(logger);

			// initializes formatter
			formatter.init(properties);
			return formatter;
		} catch (JMSFormatterException exc) {
			if (logger != null) {
				logger.error("Error instantiating formatter: " , exc);
			}
			throw exc;
		} catch (Exception exc) {
			if (logger != null) {
				logger.error("Error instantiating formatter: " , exc);
			}
			throw new JMSFormatterException(
					"J2EE_JMS_FORMATTER_INIT_ERROR",
					new String[][] { {"class", formatterClass} , {"cause", exc.getMessage()} });
		}
	}
	
	public static JMSFormatter getFormatterByClass(Message message, JMSFormatter defaultFormatter) 
	throws JMSException {
		
		String typeProperty= null;
		
		// The choice is made from the Java message type only, and the TYPE property is ignored.
		// Any other message type returns defaultFormatter.
		if (message instanceof TextMessage) {
			typeProperty= "EBData-TextMessage";
		} else if (message instanceof BytesMessage) {
			typeProperty= "EBData-BytesMessage";
		} else if (message instanceof ObjectMessage) {
			typeProperty= "EBData-ObjectMessage";
		}
		
		// A null from getFormatterByType() also falls back to defaultFormatter, so this method
		// returns null only if defaultFormatter is null.
		if (typeProperty == null) {
			return defaultFormatter;
		}
		
		JMSFormatter formatter= getFormatterByType(typeProperty);
		if (formatter == null) {
			return defaultFormatter;
		}

		return formatter;
		
	}	// getFormatterByClass	
	
	/**
	 * Class factory for formatters, useful for consumer services that need to
	 * manipulate the original EBData object.
	 * 
	 * Each messages contains the TYPE property: this property identifies the
	 * "right" formatter to be used to transform the incoming JMS message in
	 * the original EBData object.
	 * 
	 * @param message
	 * @param defaultFormatter default formatter to use whenever the correct formatter cannot be obtained
	 * @return a formatter
	 * @throws JMSException
	 */
	public static JMSFormatter getFormatterByType(Message message, JMSFormatter defaultFormatter) 
	throws JMSException {

		// A message without TYPE, or with a TYPE value that is not in the map, gets
		// defaultFormatter.
		String typeProperty= message.getStringProperty(JMSFormatter.TYPE_PROPERTY);
		if (typeProperty == null) {
			return defaultFormatter;
		}
		
		JMSFormatter formatter= getFormatterByType(typeProperty);
		if (formatter == null) {
			return defaultFormatter;
		}
		
		return formatter;
		
	} // getFormatterByType	

	private static JMSFormatter getFormatterByType(String typeProperty) 
	throws JMSException {
		
		// retrieves formatter map for the current thread
		Map formatterMap= (Map)ThreadMap.get("JMSFormatterMap");
		
		// The map is built lazily, once per thread. Each thread therefore owns its own formatter
		// instances and their buffers.
		if (formatterMap == null) {
			formatterMap= new HashMap();
			ThreadMap.put("JMSFormatterMap", formatterMap);
			
			// preloads standard formatters
			initFormatters(formatterMap);
		}
		
		// returns correct formatter, if any
		JMSFormatter formatter= (JMSFormatter)formatterMap.get(typeProperty);
		return formatter;
		
	} // getFormatterByType
	
	// quick initialization for standard formatters
	private static void initFormatters(Map formatterMap) {
		
		// These instances are set up with init() only. Dumping is off and no generic JMS
		// properties are set. Map keys are their getTypeProperty() values, and a repeated key
		// keeps the formatter put last.
		JMSFormatter formatter= new JMSTextMsgFormatter();
		formatter.init();
		formatterMap.put(formatter.getTypeProperty(), formatter);

		formatter= new JMSObjectMsgFormatter();
		formatter.init();
		formatterMap.put(formatter.getTypeProperty(), formatter);

		formatter= new JMSBytesMsgFormatter();
		formatter.init();
		formatterMap.put(formatter.getTypeProperty(), formatter);

		formatter= new JMSSerializedBytesMsgFormatter();
		formatter.init();
		formatterMap.put(formatter.getTypeProperty(), formatter);
		
	} // initFormatters

	public void setLogger(Logger logger) {
		this.logger= logger;
	}
	
	public Logger getDumpLogger() {
		return dumpLogger;
	}	

	public void setDumpLogger(Logger dumpLogger) {
		this.dumpLogger= dumpLogger;
	}   

}
