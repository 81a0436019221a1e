/*
 * Configurable writer that copies a field value into an AxisFault held by an
 * Axis2FaultOutputDataProvider. init maps the @api attribute (SET_DETAIL or ADD_REASON,
 * case-insensitive) to one of the public setter methods by reflection, and setField invokes that
 * method with the provider and the field. setDetail installs the field's XML as the fault detail,
 * while addReason adds the field's string form as a reason.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.FieldSetter;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Axis2FaultFieldSetter implements FieldSetter {

	private static Logger logger = EAILogger.getLogger(
					Axis2FaultFieldSetter.class 
	);
	
	private Method theApi = null;
	
	/**
	 * Inizializza il data-setter... gli fornisce un riferimento al metodo 
	 * che andrà invocato per impostare il dato
	 * 
	 */
	public void init(Configuration configNode) 
		throws InitializationException {
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Axis2FaultFieldSetter::init" );			
		}
		try {
			String faultApi = configNode.get("@api");
			faultApi = faultApi.toUpperCase();
			
			// Both setters must be public and declare exactly these two parameter types for
			// getMethod to find them.
			Class parameterTypes[] = { Axis2FaultOutputDataProvider.class, ODPField.class };
		
			if ( faultApi.equals( "SET_DETAIL" ) ) {
				theApi = this.getClass().getMethod( "setDetail", parameterTypes ); 				
			}
			
			if ( faultApi.equals( "ADD_REASON" ) ) {
				theApi = this.getClass().getMethod( "addReason", parameterTypes ); 				
			}			
			
			
			if ( theApi == null ) {
				throw new ObjectDataProviderException( "Invalid value for @api: " + faultApi );
			}			
	
								
		} catch (Exception exc) {
			throw new InitializationException("Can't initialize Axis2FaultFieldSetter", exc );
		}		
	}

	/**
	 * Si limita ad invocare il metodo setter specificato  
	 * @see it.reply.sytel.exist.data.providers.FieldSetter#setField(it.reply.sytel.exist.data.providers.OutputDataProvider, it.reply.sytel.exist.data.providers.ODPField)
	 */
	public void setField(OutputDataProvider outputDataProvider, ODPField fieldPtr) {
		try {
			if ( logger.isDebugEnabled() ) {
				logger.debug( "Axis2FaultFieldSetter::setField. Begin" );			
			}
			// A wrong provider type is only logged; the field is not written and no exception
			// reaches the caller.
			if ( ! ( outputDataProvider instanceof Axis2FaultOutputDataProvider ) ) {
				logger.error( 
						"Axis2FaultFieldSetter::setField: Invalid OutputDataProvider reveived: '" + 
						outputDataProvider.getClass().getName() + "' " +  
						"expected: '" + 
						Axis2FaultOutputDataProvider.class.getName() + "'" );
			}
			else {
				Axis2FaultOutputDataProvider axis2FaultOutputDataProvider =
					(Axis2FaultOutputDataProvider)outputDataProvider;			
				
				Object args[] = { 
						axis2FaultOutputDataProvider,
						fieldPtr
				};
				
				// Failures inside the setter come back wrapped by Method.invoke and are logged in
				// the catch below rather than rethrown.
				theApi.invoke( this, args );
			}
			if ( logger.isDebugEnabled() ) {
				logger.debug( "Axis2FaultFieldSetter::setField. End" );			
			}						
			
		} catch (Exception exc) {
			logger.error("Can't invoke Axis2Fault setter method '" + theApi.getName() + "'", exc );			
		}
	} // end setField
	
	
	public void setDetail( Axis2FaultOutputDataProvider outputDataProvider , ODPField fieldPtr ) throws Exception {
		OMElement omDetail = null;
		// asXMLDoc may return an Element or a whole Document. A Document contributes its root
		// element, and any other node type is logged and leaves the fault unchanged.
		Node domDetail = fieldPtr.asXMLDoc();

		if ( domDetail instanceof Element ) { 
			omDetail = XMLUtils.toOM( (Element)domDetail );
		}
		else if ( domDetail instanceof Document ) {
			omDetail = XMLUtils.toOM( ((Document)domDetail).getDocumentElement() );			
		}
		else {
			logger.error( 
					"Can't add element of type " + domDetail.getClass().getName() + 
					" as detail element" );
			return;
		}
		
		outputDataProvider.getAxisFault().setDetail( omDetail );
		
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Axis2FaultFieldSetter::setDetail: added '" + omDetail + "'" );			
		}
	}
	
	public void addReason( Axis2FaultOutputDataProvider outputDataProvider , ODPField fieldPtr ) throws Exception {
		String reason = fieldPtr.asString();
		// Each invocation adds the field's string to the fault's reasons rather than replacing the
		// earlier ones.
		outputDataProvider.getAxisFault().addReason( reason );
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Axis2FaultFieldSetter::addReason: reason set to '" + reason + "'" );			
		}		
	}
	
}
