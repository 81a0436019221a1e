/*
 * Reads an incoming JMS message through a delegate formatter and returns the resulting EBData,
 * with the configured system, service, routing, application return code and extended fields copied
 * onto it; it never builds outgoing messages, and the other conversion methods return null.
 * init(Configuration) fills a template EBData and, when a nested formatter element exists, builds
 * the delegate once. Otherwise messageToEBData picks a formatter from the message's class on each
 * call. The same template is reused for every message: it gets a new TID, is passed to the
 * delegate as the model, and then has its fields copied over the result.
 */
package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.internal.InternalEBData;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Session;

/*
* This formatter cannot create a JMS Message from an EBData.
* It reads a message through another formatter and adds the configured fields (system / service and EBData fields value)
*/
public class JMSGenericMsgFormatter extends JMSFormatter {
    /**
     * Template filled by init and reused for every message; its values win over what the delegate
     * produces.
     */
    private EBData ebData = null;
    private JMSFormatter defaultFormatter = null;
    private String originalSystemField = null;
    private String originalServiceField = null;

    public JMSGenericMsgFormatter(){
        try {
            ebData = new EBData();
        }catch(EBException exc){
        }
    }
    
    public void init(Configuration configuration) throws JMSFormatterException {
        super.init(configuration);
        try {
            ebData.setSystem(configuration.get("@System"));
            ebData.setService(configuration.get("@Service"));
            ebData.setRouting(configuration.get("@Routing", ""));
            ebData.setApplicationRetCode(configuration.getInteger("@AppRetCode", 0));
            // Both stay null when absent; they are handed to the delegate through
            // setForceSystemService before every conversion.
            originalSystemField = configuration.get("ForceSystemAndService/@original-system-field", null);
            originalServiceField = configuration.get("ForceSystemAndService/@original-service-field", null);
            Configuration[] extendedFieldsConfiguration = configuration.getSubConfigurations("ExtendedFieldDef");
            if (extendedFieldsConfiguration != null && extendedFieldsConfiguration.length > 0) {
                for (int i = 0; i < extendedFieldsConfiguration.length; i++) {
                    Configuration extendedFieldConf = extendedFieldsConfiguration[i];
                    ebData.setExtendedField(extendedFieldConf.get("@name"), extendedFieldConf.get("@value"));
                }
            }
            Configuration formatterConfiguration = configuration.getSubConfiguration("*[@type='jms-formatter']");
            if (formatterConfiguration != null) {
                // The delegate is built here only once, so later messages do not need a formatter
                // looked up per message.
                defaultFormatter = JMSFormatter.getFormatter(formatterConfiguration, null);
            }
        }catch(JMSFormatterException exc){
            // Formatter errors pass through unchanged; any other exception from reading the
            // configuration is wrapped as J2EE_JMS_FORMATTER_INIT_ERROR with the class and cause.
            throw exc;
        }catch(Exception exc) {
            throw new JMSFormatterException("J2EE_JMS_FORMATTER_INIT_ERROR", new String[][]{{"class", getClass().toString()}, {"cause", exc.getMessage()}});
        }
    }
    
    public void init(HashMap properties) throws JMSFormatterException {
        super.init(properties);
    }

    public void init() {
        super.init();
    }
    
    public javax.jms.Message ebDataToMessage(EBData data, Session session) throws JMSException, JMSFormatterException {
        return null;
    }

    public EBData messageToEBData(javax.jms.Message message, EBData model) throws JMSException, JMSFormatterException { 
        JMSFormatter formatter = null;
        if (defaultFormatter != null) {
            formatter = defaultFormatter;
        }else{
            formatter = JMSFormatter.getFormatterByClass(message, null);
        }
        try {
            // Each message gets a fresh TID on the shared template; if creating it fails, the
            // template keeps its previous TID.
            ebData.setTID(new TID());
        }catch(Exception exc){
        }
        formatter.setForceSystemService(originalSystemField, originalServiceField);
        EBData result = formatter.messageToEBData(message, ebData);
        // Copies each field the template reports onto the result as an extended field, overwriting
        // the delegate's value; a failing field is skipped and the loop continues.
        Iterator fieldName = ebData.getFieldNamesIterator();
        while (fieldName.hasNext()){
            String name = (String)fieldName.next();
            try{
                result.setExtendedField(name, ebData.getField(name));
            }catch(EBException exc){
            }
        }
        return result;
    }
    
    public javax.jms.Message internalEbDataToMessage(InternalEBData data, Session session) throws JMSException, JMSFormatterException {
        return null;
    }
    
    public InternalEBData messageToInternalEBData(javax.jms.Message message, InternalEBData model) throws JMSException, JMSFormatterException { 
        return null;
    }
    
    public String getTypeProperty(){
        return "EBData-GenericMessage";
    }
}
