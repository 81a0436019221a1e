package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Thie is an EBData Field Getter. It extracts a field from the EBData Object using one of the API defined in the EBData.
 * This are a number of valid @api values (case insensitive):
 * 
 *    GET_SYSTEM       ->   Extracts the system Name of this EBData
 *    GET_SERVICE      ->   Extracts the service Name of this EBData
 *    GET_TID          ->   Extracts the TID (Transaction ID) of this EBData
 *    GET_APP_RET_CODE ->   Extracts the ret application code of this EBData
 *    GET_ROUTING      ->   Extracts the routing string of this EBData
 *    GET_EXTENDED     ->   Extracts an extended field with a given name (extended-field-name property) from this EBData.
 *    GET_DATA         ->   Extracts the data portion of this EBData
 *    GET_LENGTH       ->   Extracts the length of this EBData
 */
public class EBDataFieldGetter implements FieldGetter {
	
	private static Logger logger = EAILogger.getLogger(EBDataFieldGetter.class);
	
	private Method theApi;
	/**
	 * Used only by GET_EXTENDED; "" when not configured.
	 */
	private String extendedFieldName;
	
	
	/**
	 * This is the main entry point. It will evaluate the field from the 
	 * input data provider, invoking the API method selected at initialization.
	 */
	public ODPField evaluateField(InputDataProvider inputDataProvider)
	{	
		try 
		{
			// Any other provider type yields null rather than an error.
			if(!(inputDataProvider instanceof EBDataInputDataProvider)) { return null; }
			
			// Null when init did not complete, so the getter returns no field.
			if(this.theApi == null) return null;
			
			EBDataInputDataProvider eBDataInputDataProvider = (EBDataInputDataProvider)inputDataProvider;
			Object args[] = new Object[] { eBDataInputDataProvider };
			// Reflective call on this instance. Renaming or changing the signature of a target
			// method is not caught at compile time; it fails in init when getMethod cannot find
			// it.
			return (ODPField)theApi.invoke(this, args);
		} 
		catch (Exception exc)
		{
			// Exceptions thrown inside the target method arrive here wrapped in
			// InvocationTargetException; the caller only sees null.
			logger.error("Can't evaluate EBData method '"+theApi.getName()+"'", exc);
			return null;
		}
	}
	
	
	/**
	 * The Initialization method - it extracts the correct API method to use for this scope 
	 */
	public void init(Configuration configNode) throws InitializationException 
	{
		logger.debug("EBDataFieldGetter::init");
		String ebDataApi = null;
		try {
			ebDataApi = configNode.get("@api");
		    // Upper-casing makes @api case-insensitive. A null value throws here and init fails.
		    ebDataApi = ebDataApi.toUpperCase();
			
			Class[] parameterTypes = new Class[] { EBDataInputDataProvider.class };
			
		    // These checks are not chained with else, but the names are distinct, so at most one
		    // assigns theApi.
		    if(ebDataApi.equals("GET_SYSTEM")) {
		    	theApi =  this.getClass().getMethod("getSystem", parameterTypes);
		    } 
		    if(ebDataApi.equals("GET_SERVICE")) {
		    	theApi =  this.getClass().getMethod("getService", parameterTypes);
		    }
		    if(ebDataApi.equals("GET_TID")) {
		    	theApi =  this.getClass().getMethod("getTID", parameterTypes);
		    }
		    if(ebDataApi.equals("GET_APP_RET_CODE")) {
		    	theApi =  this.getClass().getMethod("getApplicationRetCode", parameterTypes);
		    }
		    if(ebDataApi.equals("GET_ROUTING")) {
		    	theApi =  this.getClass().getMethod("getRouting", parameterTypes);
		    }
		    if(ebDataApi.equals("GET_EXTENDED")) {
		    	theApi =  this.getClass().getMethod("getField", parameterTypes);
		    }
		    if(ebDataApi.equals("GET_DATA")) {
		    	theApi =  this.getClass().getMethod("getData", parameterTypes);
		    }
		    if(ebDataApi.equals("GET_LENGTH")) {
		    	theApi =  this.getClass().getMethod("getLength", parameterTypes);
		    }
		    // An unrecognised @api value stops initialization instead of leaving a getter that
		    // does nothing.
		    if(theApi == null) { throw new ObjectDataProviderException("Invalid value for @api: "+ebDataApi); }
		    
		    this.extendedFieldName = configNode.get("@extended-field-name", "");
		    
		} catch(Exception exc)
		{
			logger.error("Can't initialize EBDataFieldGetter", exc);
			throw new InitializationException("Can't initialize EBDataFieldGetter", exc);
		}
	}
	
	/**
	 * The GET_SYSTEM method. This is the method link to the 'GET_SYSTEM' @api value
	 */
    public ODPField getSystem(EBDataInputDataProvider inputDataProvider) 
    {
    	String system = inputDataProvider.getEBData().getSystem();
    	return new StringBasedODPField(system);
    }
    
	/**
	 * The GET_SERVICE method. This is the method link to the 'GET_SERVICE' @api value
	 */
    public ODPField getService(EBDataInputDataProvider inputDataProvider)
    {
    	String service =  inputDataProvider.getEBData().getService();
    	return new StringBasedODPField(service);
    }
    
	/**
	 * The GET_TID method. This is the method link to the 'GET_TID' @api value
	 */
    public ODPField getTID(EBDataInputDataProvider inputDataProvider)
    {
    	TID tid = inputDataProvider.getEBData().getTID();
    	// A null TID throws here, so evaluateField logs the error and returns null.
    	return new StringBasedODPField(tid.toString());
    }
    
	/**
	 * The GET_APP_RET_CODE method. This is the method link to the 'GET_APP_RET_CODE' @api value
	 */
    public ODPField getApplicationRetCode(EBDataInputDataProvider inputDataProvider)
    {
    	int retCode = inputDataProvider.getEBData().getApplicationRetCode();
    	// Numeric values are published as decimal strings, e.g. 42 becomes "42".
    	return new StringBasedODPField(""+retCode);
    }
    
	/**
	 * The GET_ROUTING method. This is the method link to the 'GET_ROUTING' @api value
	 */
    public ODPField getRouting(EBDataInputDataProvider inputDataProvider)
    {
    	String routing = inputDataProvider.getEBData().getRouting();
    	return new StringBasedODPField(routing);
    }
    
	/**
	 * The GET_EXTENDED method. This is the method link to the 'GET_EXTENDED' @api value
	 */
    public ODPField getField(EBDataInputDataProvider inputDataProvider)
    {
    	String field =  inputDataProvider.getEBData().getField(this.extendedFieldName);
    	// A missing extended field is published as "" instead of null.
    	if (field == null) { field = ""; }
    	return new StringBasedODPField(field);
    }
    
	/**
	 * The GET_DATA method. This is the method link to the 'GET_DATA' @api value
	 */
    public ODPField getData(EBDataInputDataProvider inputDataProvider)
    {
    	byte[] data = inputDataProvider.getEBData().getData();
    	// The data array is wrapped as returned, without a copy.
    	return new BytesBasedODPField(data);
    }
    
	/**
	 * The GET_LENGTH method. This is the method link to the 'GET_LENGTH' @api value
	 */
    public ODPField getLength(EBDataInputDataProvider inputDataProvider)
    {
    	long length = inputDataProvider.getEBData().getLength();
    	// The length is a long and is rendered as a decimal string, e.g. 1024 becomes "1024".
    	return new StringBasedODPField(""+length);
    }
	
}
