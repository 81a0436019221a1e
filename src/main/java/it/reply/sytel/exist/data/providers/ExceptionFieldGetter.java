/*
 * Extracts the message, error code or printed stack trace of an EBException as an ODPField. init
 * maps the @api attribute, case-insensitively, to one of three public getter methods of this class
 * through reflection. evaluateField then invokes the bound method on an
 * ExceptionInputDataProvider. Each result is wrapped in a StringBasedODPField, and evaluation
 * failures are logged and return null.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ExceptionFieldGetter implements FieldGetter
{
	private static Logger logger = EAILogger.getLogger(ExceptionFieldGetter.class);
	
	/**
	 * Null until init binds GET_MESSAGE, GET_CODE or GET_STACK to its method.
	 */
	private Method theApi = null;

	public void init(Configuration configNode) throws InitializationException {
		if(logger.isDebugEnabled())
			logger.debug("ExceptionFieldGetter::init");
		try {
			String exceptionApi = configNode.get("@api");
			exceptionApi = exceptionApi.toUpperCase();
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = ExceptionInputDataProvider.class;
			if(exceptionApi.equals("GET_MESSAGE"))
				theApi = this.getClass().getMethod("getMessage", parameterTypes);
			if(exceptionApi.equals("GET_CODE"))
				theApi = this.getClass().getMethod("getCode", parameterTypes);
			if(exceptionApi.equals("GET_STACK"))
			  theApi = this.getClass().getMethod("getStack", parameterTypes);
			// Any other @api value makes init fail.
			if(theApi == null)
				throw new ObjectDataProviderException("Invalid value for @api: " + exceptionApi);
		} catch(Exception exc) {
		  logger.error("Can't initialize ExceptionFieldGetter",exc);
			throw new InitializationException("Can't initialize ExceptionFieldGetter",exc);
		}
	}
	
	public ODPField evaluateField(InputDataProvider inputDataProvider) {
		try {
			if( !(inputDataProvider instanceof ExceptionInputDataProvider) )
				return null;
			// Guards against evaluation on an instance whose init never bound a method.
			if( theApi == null )
				return null;
			ExceptionInputDataProvider excInputDataProvider =
				(ExceptionInputDataProvider) inputDataProvider;
			Object[] args = new Object[1];
			args[0] = excInputDataProvider;
			// The method was looked up on getClass(), so a subclass can override the getters;
			// exceptions thrown by them arrive wrapped and are logged below.
			return (ODPField) theApi.invoke(this,args);
		} catch(Exception exc) {
			logger.error("Can't evaluate Exception method '" + theApi.getName() + "'",exc);
			return null;
		}
	}

	public ODPField getMessage(ExceptionInputDataProvider inputDataProvider) {
		String message = inputDataProvider.getException().getMessage();
		return new StringBasedODPField(message);
	}
	
	public ODPField getCode(ExceptionInputDataProvider inputDataProvider) {
		// Concatenation turns whatever getErrorCode returns into text; for example, a code of 500
		// becomes "500".
		String code = ""+inputDataProvider.getException().getErrorCode();
		return new StringBasedODPField(code);
	}
	
	public ODPField getStack(ExceptionInputDataProvider inputDataProvider) {
	  // Prints the full trace into an in-memory buffer; the flush makes sure the PrintWriter has
	  // passed everything to the StringWriter before it is read.
	  StringWriter writer = new StringWriter();
	  PrintWriter printer = new PrintWriter(writer);
	  inputDataProvider.getException().printStackTrace(printer);
	  printer.flush();
		return new StringBasedODPField(writer.toString());
	}


}
