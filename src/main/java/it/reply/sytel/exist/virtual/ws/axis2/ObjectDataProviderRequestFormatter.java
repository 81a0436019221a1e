package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.providers.EBDataInputDataProvider;
import it.reply.sytel.exist.data.providers.EBDataOutputDataProvider;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProvider;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.data.providers.axis2.Axis2FaultInputDataProvider;
import it.reply.sytel.exist.data.providers.axis2.Axis2MessageContextInputDataProvider;
import it.reply.sytel.exist.data.providers.axis2.Axis2MessageContextOutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

/**
 * Questa classe implementa un RequestFormatter utilizzando un ObjectDataProvider.
 *
 */
public class ObjectDataProviderRequestFormatter implements RequestFormatter {

	private static Logger logger = EAILogger
			.getLogger(ObjectDataProviderRequestFormatter.class);

	/**
	 * L'istanza dell'ObjectDataProvider usata per effettuare le trasformazioni
	 * richieste
	 */
	ObjectDataProvider odp;

	/**
	 * Inizializza l'ObjectDataProvider
	 *
	 * @param config
	 *            la configurazione per l'inizializzazione
	 * @throws InitializationException
	 *             Se vi é stato un errore esso viene incapsulato dentro ad
	 *             esso.
	 */
	public void init(Configuration config) throws InitializationException {
		// Any failure building the provider, checked or unchecked, is logged and rethrown as
		// InitializationException. In that case odp keeps whatever value it had before.
		try {
			odp = new ObjectDataProvider(config);

		} catch (Exception exc) {
			logger.error("Can't initialize ODPRequestFormatter", exc);
			throw new InitializationException(
					"Can't initialize ODPRequestFormatter", exc);
		}
	}

	/**
	 * Trasforma un MessageContext in un EBData
	 *
	 * @param messageContext
	 *            Il MessageContext da cui effettuare la trasformazione in
	 *            EBData
	 * @param ebDataInput
	 *            l'EBData di input alla trasformazione
	 * @return L'EBData risultante dalla trasformazione
	 * @throws FormatterException
	 *             Se vi é stato un errore esso viene incapsulato dentro ad
	 *             esso.
	 */
	public EBData MessageContext2EBData(MessageContext messageContext,
			EBData ebDataInput) throws FormatterException {
		EBData ebData = null;

		// One odp instance serves every call. Each call binds its own providers by name,
		// evaluates, and then resets in finally.
		try {

			InputDataProvider inputODP = new Axis2MessageContextInputDataProvider(
					messageContext);
			// The incoming message is bound as "outputMessageContext", the same name
			// ebData2MessageContext uses for its output provider.
			odp.setInputODP("outputMessageContext", inputODP);

			// The EBData input is bound even when ebDataInput is null.
			InputDataProvider inputEBDataODP = new EBDataInputDataProvider(
					ebDataInput);
			odp.setInputODP("inputEBData", inputEBDataODP);

			// Evaluation writes into a new EBData built from ebDataInput, or a no-argument EBData
			// when it is null. It never writes into ebDataInput itself.
			if (ebDataInput != null) {
				ebData = new EBData(ebDataInput);

			} else {
				ebData = new EBData();
			}

			OutputDataProvider outputODP = new EBDataOutputDataProvider(ebData);
			odp.setOutputODP("outputEBData", outputODP);
			odp.evaluate();

		} catch (Exception exc) {
			logger.error("Error converting MessageContext to EBData", exc);
			throw new FormatterException(
					"Error converting MessageContext to EBData", exc);

		} finally {
			// reset runs after every call, whether it succeeded or failed. If reset throws, its
			// FormatterException replaces any exception raised by the conversion above.
			try {
				odp.reset();

			} catch (Exception exc) {
				logger.error("Error resetting the ODP", exc);
				throw new FormatterException("Error resetting the ODP", exc);
			}
		}
		// ebData is only returned after a successful evaluate, so the null assigned at the start
		// never reaches the caller.
		return ebData;
	}

	/**
	 * Trasforma un EBData in un MessageContext
	 *
	 * @param ebData
	 *            L'EBData da cui effettuare la trasformazione
	 * @param messageContext
	 *            Il MessageContext risultante della trasformazione
	 * @throws FormatterException
	 *             in caso di errore
	 */
	public void ebData2MessageContext(EBData ebData,
			MessageContext messageContext) throws FormatterException {
		try {

			InputDataProvider inputEBDataODP = new EBDataInputDataProvider(
					ebData);
			odp.setInputODP("inputEBData", inputEBDataODP);
			// The result is written into the caller's messageContext, and nothing is returned.
			OutputDataProvider outputODP = new Axis2MessageContextOutputDataProvider(
					messageContext);
			odp.setOutputODP("outputMessageContext", outputODP);
			odp.evaluate();

		} catch (Exception exc) {
			logger.error("Error converting EBData to MessageContext", exc);
			throw new FormatterException(
					"Error converting EBData to MessageContext", exc);

		} finally {
			try {
				odp.reset();

			} catch (Exception exc) {
				logger.error("Error resetting the ODP", exc);
				throw new FormatterException("Error resetting the ODP", exc);
			}
		}
	}

	/**
	 * Trasforma un AxisFault in un EBData
	 *
	 * @param axisFault
	 *            L'AxisFault da cui effettuare la trasformazione in EBData
	 * @param ebDataInput
	 *            l'EBData di input alla trasformazione
	 * @return L'EBData risultante dalla trasformazione
	 * @throws FormatterException
	 *             in caso di errore
	 */
	public EBData Fault2EBData(AxisFault axisFault, EBData ebDataInput)
			throws FormatterException {
		EBData ebData = null;

		try {

			InputDataProvider inputODP = new Axis2FaultInputDataProvider(
					axisFault);
			// The fault is bound as "outputFault". The EBData handling below matches
			// MessageContext2EBData.
			odp.setInputODP("outputFault", inputODP);

			InputDataProvider inputEBDataODP = new EBDataInputDataProvider(
					ebDataInput);
			odp.setInputODP("inputEBData", inputEBDataODP);

			if (ebDataInput != null) {
				ebData = new EBData(ebDataInput);

			} else {
				ebData = new EBData();
			}

			OutputDataProvider outputODP = new EBDataOutputDataProvider(ebData);
			odp.setOutputODP("outputEBData", outputODP);
			odp.evaluate();

		} catch (Exception exc) {
			logger.error("Error converting Fault to EBData", exc);
			throw new FormatterException("Error converting Fault to EBData", exc);

		} finally {
			try {
				odp.reset();

			} catch (Exception exc) {
				logger.error("Error resetting the ODP", exc);
				throw new FormatterException("Error resetting the ODP", exc);
			}
		}
		return ebData;
	}

}
