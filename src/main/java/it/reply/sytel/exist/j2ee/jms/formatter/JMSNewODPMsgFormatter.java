package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.providers.EBDataInputDataProvider;
import it.reply.sytel.exist.data.providers.EBDataOutputDataProvider;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProvider;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.j2ee.data.providers.j2ee.JmsMessageInputDataProvider;
import it.reply.sytel.exist.j2ee.data.providers.j2ee.JmsMessageOutputDataProvider;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A JMS formatter that uses ODP to transform a Message into a EBData and
 * viceversa
 *
 *
 */
public abstract class JMSNewODPMsgFormatter extends JMSFormatter {
    // ODP used to perform the E<->M transformation
    ObjectDataProvider odp;

    // Returns transportMessage to used to wrap the EBData 
    public abstract javax.jms.Message createMessage(Session session) throws JMSException;

    // Initializes the JMSFormatter
    public void init(Configuration configuration) throws JMSFormatterException {
        super.init(configuration);
        try {
            // instantiates ObjectDataProvider
            odp = new ObjectDataProvider(configuration);
        } catch (Exception exc) {
            logger.error("Can't initialize ODPRequestFormatter", exc);
            throw new JMSFormatterException("Can't initialize ODPFormatter", exc);
        }
    }

    public void init() {
        super.init();
    }

    /**
     * Converts EBData into an instance of javax.jms.Message
     *
     * @param data the EBData to convert
     * @param session the jms session 
     *
     * @result the javax.jms.Message
     */
    public javax.jms.Message ebDataToMessage(EBData data, Session session) throws JMSException, JMSFormatterException {
        try {
            try {
                // Creates an EBDataInputDataProvider that will provide
                // the EBData to the ODP
                InputDataProvider inputEBDataODP = new EBDataInputDataProvider(data);
                // associates the EBDataInputDataProvider to the ODP
                odp.setInputODP("inputEBData", inputEBDataODP);
                // Creates the jms message
                javax.jms.Message msg = createMessage(session);
                // Creates an JmsMessageOutputDataProvider that will add parts
                // to the jms message
                OutputDataProvider outputODP = new JmsMessageOutputDataProvider(msg);
                // associates the JmsMessageOutputDataProvider to the ODP
                odp.setOutputODP("jmsMessage", outputODP);
                // Requests ODP to evaluate and produces the message
                odp.evaluate();
                dumpMessage(msg, 2);
                return msg;
            } catch (Exception exc) {
                logger.error("Error converting EBData to JMS BytesMessage", exc);
                throw new JMSFormatterException("Error converting EBData to JMS BytesMessage", exc);
            }
        } finally {
            try {
                odp.reset();
            } catch (Exception exc) {
                logger.error("Error resetting the ODP", exc);
                throw new JMSFormatterException("Error resetting the ODP", exc);
            }
        }
    }

    /**
     * Converts an instance of javax.jms.Message into an EBData
     *
     * @param message the javax.jms.Message to convert
     *
     * @result the EBData
     */
    public EBData messageToEBData(javax.jms.Message message, EBData model) throws JMSException, JMSFormatterException {
        EBData ebData = null;
        try {
            try {
                dumpMessage(message, 1);
                // A JmsMessageInputDataProvider that wrap the jms message
                InputDataProvider inputODP = new JmsMessageInputDataProvider(message);
                // associates the JmsMessageInputDataProvider to the ODP
                odp.setInputODP("jmsMessage", inputODP);
                // Creates an EBDataInputDataProvider that will provide
                // the base EBData to the ODP
                InputDataProvider inputEBDataODP = new EBDataInputDataProvider(model);
                // associates the EBDataInputDataProvider to the ODP
                odp.setInputODP("baseEBData", inputEBDataODP);
                if (model != null) {
                    // clones the input ebdata
                    ebData = new EBData(model);
                } else {
                    // creates a empty ebdata;
                    ebData = new EBData();
                }
                // Creates an EBDataOutputDataProvider that will set
                // the EBData from ODP
                OutputDataProvider outputODP = new EBDataOutputDataProvider(ebData);
                // associates the outputODP
                odp.setOutputODP("outputEBData", outputODP);
                // Requests ODP to evaluate and produces the EBData
                odp.evaluate();
            } catch (Exception exc) {
                logger.error("Error converting JMS BytesMessage to EBData", exc);
                throw new JMSFormatterException("Error converting JMS BytesMessage to EBData", exc);
            }
        } finally {
            try {
                odp.reset();
            } catch (Exception exc) {
                logger.error("Error resetting the ODP", exc);
                throw new JMSFormatterException("Error resetting the ODP", exc);
            }
        }
        return ebData;
    }

    /**
     * Converts an InternalEBData instance into a javax.jms.Message
     *
     * @param data the InternalEBData to convert
     *
     * @result the javax.jms.Message
     */
    public javax.jms.Message internalEbDataToMessage(InternalEBData data, Session session) throws JMSException, JMSFormatterException {
        // Invokes the ebDataToMessage method
        return ebDataToMessage(data.getPublicEBData(), session);
    }

    /**
     * Converts a javax.jms.Message into an InternalEBData 
     *
     * @param message the javax.jms.Message to convert
     *
     * @result the InternalEBData
     */
    public InternalEBData messageToInternalEBData(javax.jms.Message message, InternalEBData model) throws JMSException, JMSFormatterException {
        // Invokes the messageToEBData method
        dumpMessage(message, 1);
        InternalEBData data = new InternalEBData(messageToEBData(message, model.getPublicEBData()));
        try {
            setInternalEBDataProperties(message, data, model);
            return data;
        } catch (EBException exc) {
            throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR", new String[][]{{"cause", exc.getMessage()}});
        }
    }

    /**
     * Returns the service type supported by this formatter
     */
    public String getTypeProperty(){
        return "EBData-BytesMessage";
    }
}
