/*
 * Adapts a single ObjectDataProvider to the RequestFormatter contract. init builds the provider
 * from configuration. Each conversion method then binds named input and output data providers that
 * wrap its arguments, calls evaluate and resets the provider. The names bound
 * (inputMessageContext, inputEBData, inputException, outputEBData, outputMessageContext,
 * outputAxis2Fault) are the ones a provider configuration has to refer to. The provider holds its
 * bindings between set and reset, so init must run first, and overlapping calls on one instance
 * would share those bindings.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.providers.EBDataInputDataProvider;
import it.reply.sytel.exist.data.providers.EBDataOutputDataProvider;
import it.reply.sytel.exist.data.providers.ExceptionInputDataProvider;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProvider;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.data.providers.axis2.Axis2FaultOutputDataProvider;
import it.reply.sytel.exist.data.providers.axis2.Axis2MessageContextInputDataProvider;
import it.reply.sytel.exist.data.providers.axis2.Axis2MessageContextOutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

/**
 * This class is used to delegate the formatting to a ObjectDataProvider, that may be configured using an in-memory 
 * configuration.
 * 
 */
public class ObjectDataProviderRequestFormatter implements RequestFormatter {
    
    private static Logger logger = EAILogger.getLogger(ObjectDataProviderRequestFormatter.class);
    
    ObjectDataProvider odp;

	/**
	 * Any failure while building the provider is logged and rethrown as InitializationException,
	 * which leaves odp null.
	 */
	public void init(Configuration config) throws InitializationException {
		try {
			this.odp = new ObjectDataProvider(config);
		} catch (Exception exc) {
			logger.error("Can't initialize ODPRequestFormatter", exc);
			throw new InitializationException("Can't initialize ODPRequestFormatter", exc);
		}
	}
	
	public EBData messageContext2EBData(MessageContext msgContext) throws FormatterException {
		EBData ebData = null;
		try {
            InputDataProvider inputODP = new Axis2MessageContextInputDataProvider(msgContext);
            this.odp.setInputODP("inputMessageContext", inputODP);
			
			// The EBData is created empty here and filled by the provider through the outputEBData
			// binding during evaluate. This same object is then returned to the caller.
			ebData = new EBData();
	        OutputDataProvider outputODP = new EBDataOutputDataProvider(ebData);
	        this.odp.setOutputODP("outputEBData", outputODP);
            
	        this.odp.evaluate();
		} catch (Exception exc) {
			logger.error("Error converting MessageContext to EBData", exc);
			throw new FormatterException("Error converting MessageContext to EBData", exc);
		} finally {
			try {
				this.odp.reset();
			} catch (Exception exc) {
				logger.error("Error resetting the ODP", exc);
				throw new FormatterException("Error resetting the ODP", exc);
			}
		}
		return ebData;
	}
	
	public void ebData2MessageContext(EBData ebData, MessageContext inputMsgContext, MessageContext outputMsgContext) throws FormatterException {
		try {
	        InputDataProvider inputEBDataODP = new EBDataInputDataProvider(ebData);
	        this.odp.setInputODP("inputEBData", inputEBDataODP);
	        // Both the EBData and the original request context are bound, so the provider
	        // configuration can draw on either one when it writes the response context.
	        InputDataProvider inputMessageContextODP = new Axis2MessageContextInputDataProvider(inputMsgContext);
	        this.odp.setInputODP("inputMessageContext", inputMessageContextODP);
	        
	        OutputDataProvider outputODP = new Axis2MessageContextOutputDataProvider(outputMsgContext);
	        this.odp.setOutputODP("outputMessageContext", outputODP);
	        this.odp.evaluate();
		} catch (Exception exc) {
			logger.error("Error converting MessageContext to EBData", exc);
			throw new FormatterException("Error converting MessageContext to EBData", exc);
		} finally {
			try {
				this.odp.reset();
			} catch (Exception exc) {
				logger.error("Error resetting the ODP", exc);
				throw new FormatterException("Error resetting the ODP", exc);
			}
		}
	}
	
	public void exception2Fault(EBException ibExc, MessageContext inputMsgContext, AxisFault outputAxisFault) throws FormatterException {
		try {
			InputDataProvider inputExceptionODP = new ExceptionInputDataProvider(ibExc);
	        this.odp.setInputODP("inputException", inputExceptionODP);
	        InputDataProvider inputMessageContextODP = new Axis2MessageContextInputDataProvider(inputMsgContext);
	        this.odp.setInputODP("inputMessageContext", inputMessageContextODP);
	        
	        // The provider writes into the AxisFault supplied by the caller instead of creating a
	        // new one, so the result comes back through that argument.
	        OutputDataProvider outputODP = new Axis2FaultOutputDataProvider(outputAxisFault);
	        this.odp.setOutputODP("outputAxis2Fault", outputODP);
	        
	        this.odp.evaluate();
		} catch (Exception exc) {
			logger.error("Error converting MessageContext to EBData", exc);
			throw new FormatterException("Error converting MessageContext to EBData", exc);
		} finally {
			try {
				this.odp.reset();
			} catch (Exception exc) {
				logger.error("Error resetting the ODP", exc);
				throw new FormatterException("Error resetting the ODP", exc);
			}
		}
	}	    
}
