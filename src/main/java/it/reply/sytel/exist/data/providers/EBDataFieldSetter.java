/*
 * Writes one configured value into the EBData held by an EBDataOutputDataProvider. init reads the
 * @api attribute and binds one of seven public setter methods of this class by reflection.
 * setField then calls that bound method with the provider and the field, so each instance sets
 * exactly one EBData property. init must run before setField, and setField logs its failures
 * rather than throwing them.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class EBDataFieldSetter implements FieldSetter {
	
	private static Logger logger = EAILogger.getLogger(EBDataFieldSetter.class);
	
	/**
	 * Bound by init to one of the set* methods that take (EBDataOutputDataProvider, ODPField); it
	 * stays null until init succeeds.
	 */
	private Method theApi = null;
	/**
	 * Used only by setExtendedField; init reads it with "" passed as the second argument to
	 * configNode.get.
	 */
	private String extendedFieldName;

	public void setField(OutputDataProvider outputDataProvider, ODPField fieldPtr) {
		try {
			if(logger.isDebugEnabled())
				logger.debug("EBDataFieldSetter::setField. Begin");
			// A provider of any other type is only logged, so the field is not written and no
			// exception reaches the caller.
			if( !(outputDataProvider instanceof EBDataOutputDataProvider) )
				logger.error("EBDataFieldSetter::setField: Invalid OutputDataProvider reveived: '" + 
						outputDataProvider.getClass().getName() + "' " + 
						"expected: '" + EBDataOutputDataProvider.class.getName() + "'");
			else {
				EBDataOutputDataProvider eBDataOutputDataProvider = (EBDataOutputDataProvider) outputDataProvider;
				// The argument order must match the parameterTypes array built in init: provider
				// first, field second.
				Object[] args = new Object[2];
				args[0] = eBDataOutputDataProvider;
				args[1] = fieldPtr;
				// Invoked on this, so a subclass override found by getClass().getMethod is the one
				// used. An exception thrown inside the setter arrives wrapped in
				// InvocationTargetException and is caught below. If init never ran, theApi is null
				// and this line throws NullPointerException, which is also caught.
				theApi.invoke(this,args);
			}
			if(logger.isDebugEnabled())
				logger.debug("EBDataFieldSetter::setField. End");
		} catch(Exception exc) {
			// The null check is needed because theApi is still unset when init failed or was
			// skipped.
			logger.error("Can't invoke EBData setter method '" + (theApi == null ? null : theApi.getName()) + "'",exc);
		}
	}

	public void init(Configuration configNode) throws InitializationException {
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::init");
		try {
			String ebDataApi = configNode.get("@api");
			// Uppercasing makes the match case-insensitive, so "set_tid" selects setTID. A null
			// attribute value throws here and is wrapped below.
			ebDataApi = ebDataApi.toUpperCase();
			Class[] parameterTypes = new Class[2];
			parameterTypes[0] = EBDataOutputDataProvider.class;
			parameterTypes[1] = ODPField.class;
			// These are independent ifs, but the names are distinct, so at most one of them
			// matches.
			if(ebDataApi.equals("SET_SYSTEM"))
				theApi = this.getClass().getMethod("setSystem", parameterTypes);
			if(ebDataApi.equals("SET_SERVICE"))
				theApi = this.getClass().getMethod("setService", parameterTypes);
			if(ebDataApi.equals("SET_TID"))
				theApi = this.getClass().getMethod("setTID", parameterTypes);
			if(ebDataApi.equals("SET_APP_RET_CODE"))
				theApi = this.getClass().getMethod("setApplicationRetCode", parameterTypes);
			if(ebDataApi.equals("SET_ROUTING"))
				theApi = this.getClass().getMethod("setRouting", parameterTypes);
			if(ebDataApi.equals("SET_EXTENDED"))
				theApi = this.getClass().getMethod("setExtendedField", parameterTypes);
			if(ebDataApi.equals("SET_DATA"))
				theApi = this.getClass().getMethod("setData", parameterTypes);
			// An unknown value leaves theApi null and makes init fail, so a misconfigured setter
			// is rejected here rather than on each setField call.
			if(theApi == null)
				throw new ObjectDataProviderException("Invalid value for @api: " + ebDataApi);
			this.extendedFieldName = configNode.get("@extended-field-name","");
		} catch(Exception exc) {
			// Every failure, including the reflection lookups, becomes an InitializationException
			// that keeps the cause.
			throw new InitializationException("Can't initialize EBDataFieldSetter",exc);
		}
	}
	
	public void setSystem(EBDataOutputDataProvider outputDataProvider, 
										ODPField fieldPtr) throws EBException {
		String system = fieldPtr.asString();
		outputDataProvider.getEBData().setSystem(system);
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setSystem: system set to '" + system + "'");
	}
	
	public void setService(EBDataOutputDataProvider outputDataProvider,
										ODPField fieldPtr) throws EBException {
		String service = fieldPtr.asString();
		outputDataProvider.getEBData().setService(service);
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setService: service set to '" + service + "'");
	}
	
	public void setTID(EBDataOutputDataProvider outputDataProvider,
										ODPField fieldPtr) throws EBException {
		String tid = fieldPtr.asString();
		// The raw string is wrapped in a TID before it is stored.
		outputDataProvider.getEBData().setTID(new TID(tid));
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setTID: tid set to '" + tid + "'");
	}
	
	public void setApplicationRetCode(EBDataOutputDataProvider outputDataProvider,
												ODPField fieldPtr) throws EBException {
		String str = fieldPtr.asString();
		// The field text must be a decimal int. "42" stores 42, while "abc" or "3000000000" throws
		// NumberFormatException, which setField logs.
		int retCode = Integer.parseInt(str);
		outputDataProvider.getEBData().setApplicationRetCode(retCode);
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setAppRetCode: applicationRetCode set to '" + retCode + "'");
	}
	
	public void setRouting(EBDataOutputDataProvider outputDataProvider,
												ODPField fieldPtr) throws EBException {
		String routing = fieldPtr.asString();
		outputDataProvider.getEBData().setRouting(routing);
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setRouting: routing set to '" + routing + "'");
	}
	
	public void setExtendedField(EBDataOutputDataProvider outputDataProvider,
												ODPField fieldPtr) throws EBException {
		String field = fieldPtr.asString();
		// Stores the value under extendedFieldName, so a SET_EXTENDED setter needs
		// @extended-field-name configured to target a specific key.
		outputDataProvider.getEBData().setExtendedField(extendedFieldName,field);
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setExtendedField: ExtendedField set to '" + field + "'");
	}
	
	public void setData(EBDataOutputDataProvider outputDataProvider,
											ODPField fieldPtr) throws EBException {
		// Unlike the other setters, this one reads the field as raw bytes rather than as a string.
		byte[] data = fieldPtr.asBytes();
		outputDataProvider.getEBData().setData(data);
		if(logger.isDebugEnabled())
			logger.debug("EBDataFieldSetter::setData: data set to '" + data + "'");
	}

}
