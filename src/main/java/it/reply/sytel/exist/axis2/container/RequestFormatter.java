package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Interface for the classes formatting the messages (eg. generating EBData objects from Axis2 MessageContext or generating Axis2 MessageContext from EBData objects).
 * 
 */
public interface RequestFormatter extends Configurable {

	/**
	 * Formats the Axis2 MessageContext and converts it to an EBData.
	 * @param msgContext
	 * @return the formatted EBData.
	 * @throws FormatterException
	 */
	public abstract EBData messageContext2EBData(MessageContext msgContext) throws FormatterException; 

	/**
	 * Formats the EBData and converts it to an Axis2 MessageContext. 
	 * @param ebData
	 * @param inputMsgContext
	 * @param outputMsgContext
	 * @throws FormatterException
	 */
	public abstract void ebData2MessageContext(EBData ebData, MessageContext inputMsgContext, MessageContext outputMsgContext) throws FormatterException;
	
	/**
	 * Formats the EBException putting the information in the AxisFault
	 * @param ibExc
	 * @param inputMsgContext
	 * @param outputAxisFault
	 * @throws FormatterException
	 */
	public abstract void exception2Fault(EBException ibExc, MessageContext inputMsgContext, AxisFault outputAxisFault) throws FormatterException;

}
