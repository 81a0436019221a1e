package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Interfaccia implementata dai formattatori usati per trasformare una
 * richiesta/risposta dal formato SOAP ad EBData.
 *
 */
public interface RequestFormatter extends Configurable {

	/**
	 * Trasforma un MessageContext in un EBData
	 *
	 * @param messageContext
	 *            Il MessageContext da cui effettuare la trasformazione in
	 *            EBData
	 * @param ebDataInput
	 *            L'ebDataInput usato, se non nullo, durante la trasformazione
	 * @return L'EBData risultante dalla trasformazione
	 * @throws FormatterException
	 *             Se vi é stato un errore esso viene incapsulato dentro ad
	 *             esso.
	 */
	public EBData MessageContext2EBData(MessageContext messageContext, EBData ebDataInput) throws FormatterException;

	/**
	 * Trasforma un EBData in un MessageContext
	 *
	 * @param ebData
	 *            L'EBData da cui effettuare la trasformazione
	 * @param messageContext
	 *            Il risultante MessageContext della trasformazione
	 * @throws FormatterException
	 *             in caso di errore
	 */
	public void ebData2MessageContext(EBData ebData, MessageContext messageContext) throws FormatterException;

	/**
	 * Trasforma un AxisFault in un EBData
	 *
	 * @param axisFault
	 *            L'AxisFault da cui effettuare la trasformazione
	 * @param ebDataInput
	 *            L'ebDataInput usato, se non nullo, durante la trasformazione
	 * @return L'EBData risultante dalla trasformazione
	 * @throws FormatterException
	 *             in caso di errore
	 */
	public EBData Fault2EBData(AxisFault axisFault, EBData ebDataInput) throws FormatterException;

}
