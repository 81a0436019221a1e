/*
 * Configurable extractor that reads data out of an AxisFault wrapped in an
 * Axis2FaultInputDataProvider. init maps the @api attribute (GET_DETAIL, GET_ENVELOPE or
 * GET_MESSAGE) to one of the public getter methods by reflection, and evaluateField invokes the
 * chosen method with the provider. Detail and envelope come back as DOM-backed fields, and the
 * fault message comes back as a string field.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.DomBasedODPField;
import it.reply.sytel.exist.data.providers.FieldGetter;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.StringBasedODPField;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Axis2FaultFieldGetter implements FieldGetter {

	private static Logger logger = EAILogger.getLogger(
					Axis2FaultFieldGetter.class 
	);
	
	/**
	 * Set by init; null means init did not complete, and evaluateField then returns null.
	 */
	private Method theApi = null;
	
	/**
	 * Inizializza il data-acquisitor... gli fornisce un riferimento al metodo 
	 * che andrà invocato per estarre il dato
	 * 
	 */
	public void init(Configuration configNode) 
		throws InitializationException {
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Axis2FaultFieldSetter::init" );			
		}
		try {
			String faultApi = configNode.get("@api");
			// Upper-casing makes @api case-insensitive, so "get_detail" selects getDetail.
			faultApi = faultApi.toUpperCase();
			
			// getMethod needs this exact parameter type and a public method, which is why the
			// getters take Axis2FaultInputDataProvider and are public.
			Class parameterTypes[] = { Axis2FaultInputDataProvider.class };
		
			if ( faultApi.equals( "GET_DETAIL" ) ) {
				theApi = this.getClass().getMethod( "getDetail", parameterTypes ); 				
			}
			
			if ( faultApi.equals( "GET_ENVELOPE" ) ) {
				theApi = this.getClass().getMethod( "getEnvelope", parameterTypes ); 				
			}
			
			if ( faultApi.equals( "GET_MESSAGE" ) ) {
				theApi = this.getClass().getMethod( "getMessage", parameterTypes ); 				
			}			
			
			if ( theApi == null ) {
				throw new ObjectDataProviderException( "Invalid value for @api: " + faultApi );
			}			
	
								
		} catch (Exception exc) {
			// Unknown @api values and reflection failures both surface to the caller as
			// InitializationException, without being logged here.
			throw new InitializationException("Can't initialize Axis2FaultFieldSetter", exc );
		}		
	}

	/**
	 * Si limita ad invocare il metodo getter specificato  
	 * @see it.reply.sytel.exist.data.providers.FieldGetter#evaluateField(it.reply.sytel.exist.data.providers.InputDataProvider)
	 */
	public ODPField evaluateField(InputDataProvider inputDataProvider) {
		try {
			if ( logger.isDebugEnabled() ) {
				logger.debug( "Axis2FaultFieldGetter::evaluateField. Begin" );			
			}
			// A provider of the wrong type is logged as an error and yields null instead of an
			// exception.
			if ( ! ( inputDataProvider instanceof Axis2FaultInputDataProvider ) ) {
				logger.error( 
						"Axis2FaultFieldGetter::evaluateField: Invalid InputDataProvider reveived: '" + 
						inputDataProvider.getClass().getName() + "' " +  
						"expected: '" + 
						Axis2FaultInputDataProvider.class.getName() + "'" );
				
				return null;
			}

			if ( theApi == null) {			
				return null;
			}

			Axis2FaultInputDataProvider axis2FaultInputDataProvider =
				(Axis2FaultInputDataProvider)inputDataProvider;			
			
			Object args[] = { 
					axis2FaultInputDataProvider
			};
			
			// Exceptions raised inside the getter arrive wrapped by Method.invoke, are caught
			// below and logged, and the method then returns null.
			return (ODPField)theApi.invoke( this, args );
			
		} catch (Exception exc) {
			logger.error("Can't evaluate SoapFault method '" + theApi.getName() + "'", exc );
		}// end try
		return null;
	} // end evaluateField
	
	
	public ODPField getDetail( Axis2FaultInputDataProvider inputDataProvider ) throws Exception {
		OMElement detail = inputDataProvider.getAxisFault().getDetail();
		Element domDetail = XMLUtils.toDOM( detail ); 

		if( logger.isDebugEnabled() )  {
			logger.debug( "Axis2FaultFieldGetter::getDetail: " + detail );
		}
		
		return (ODPField)new DomBasedODPField( domDetail );
	}
	
	public ODPField getEnvelope( Axis2FaultInputDataProvider inputDataProvider ) throws Exception {
		// Reads the envelope of the fault's own message context, so the AxisFault must carry one.
		OMElement envelope = inputDataProvider.getAxisFault().getFaultMessageContext().getEnvelope();
		Element domDetail = XMLUtils.toDOM( envelope ); 

		if( logger.isDebugEnabled() )  {
			logger.debug( "Axis2FaultFieldGetter::getEnvelope: " + envelope );
		}
		
		return (ODPField)new DomBasedODPField( domDetail );
	}	

	public ODPField getMessage( Axis2FaultInputDataProvider inputDataProvider ) throws Exception {
		// The fault's exception message becomes a plain string field.
		String message = inputDataProvider.getAxisFault().getMessage();

		if( logger.isDebugEnabled() )  {
			logger.debug( "Axis2FaultFieldGetter::getMessage: " + message );
		}
		
		return (ODPField)new StringBasedODPField( message );
	}	
}
