package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.data.providers.mina.MinaIoBufferFieldSetter;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * Class MinaFormatter is a container for Formatter, a formatter is a class managing
 * 3 instances of MessageFormatters: RequestFormatter, ResponseFormatter, ExceptionFormatter 
 * 
 */
public class MinaFormatter {

	//the MessageFormatter of the incoming messages
    private MessageFormatter inputFormatter;
	//the MessageFormatter of the outgoing messages
    private MessageFormatter outputFormatter;
	//the MessageFormatter for building exception message
    private MessageFormatter exceptionFormatter;
	//the identifier for the MinaFormatter
    private String formatterId;
	//the log
    private static Logger log = EAILogger.getLogger(MinaIoBufferFieldSetter.class);

    /**
     * The constructor. Creates the three message formatters
     *
     * @param config the Configuration object containing the
     *                formatters definitions
     * @throws Exception
     */
    public MinaFormatter(Configuration config) throws Exception {
        super();

        // Any failure, including a missing formatter definition, is rethrown as a plain Exception
        // carrying the original cause.
        try {
            // read the id
            formatterId = config.get("@formatter-id");
            log.debug("Initializing Mina Formatter: '" + formatterId + "'");
            // get the formatters configurations
            Configuration requestFormatterConfig = config.getSubConfiguration("./RequestFormatter");
            Configuration responseFormatterConfig = config.getSubConfiguration("./ResponseFormatter");
            // The exception formatter is read from the ErrorFormatter element, not from an element
            // named ExceptionFormatter.
            Configuration exceptionFormatterConfig = config.getSubConfiguration("./ErrorFormatter");
            
            // initialize factory
            Factory factory = new Factory( log );
            log.debug("Initializing Request Formatter for : '" + formatterId + "'");
            // create the RequestFormatter object using the factory
            inputFormatter = (MessageFormatter)factory.createObject(requestFormatterConfig);
            
            log.debug("Initializing Response Formatter for : '" + formatterId + "'");
            // create the ResponseFormatter object using the factory
            outputFormatter = (MessageFormatter)factory.createObject(responseFormatterConfig);
            
            log.debug("Initializing Exception Formatter for : '" + formatterId + "'");
            // create the ExceptionFormatter object using the factory
            exceptionFormatter = (MessageFormatter)factory.createObject(exceptionFormatterConfig);
        }
        catch (Exception e) {
            throw new Exception("Error in initiliazing Mina Formatter", e);
        }
    }

    /**
     * getInputFormatter method
     * returns the input formatter
     * @return InputFormatter
     */
    public MessageFormatter getInputFormatter() {
        return inputFormatter;
    }

	/**
	 * setInputFormatter method
	 * set the input formatter
	 * @param inputFormatter the input formatter
	 */
    public void setInputFormatter(MessageFormatter inputFormatter) {
        // Setters replace a formatter as given, without calling init on it.
        this.inputFormatter = inputFormatter;
    }

    /**
     * getOutputFormatter method
     * getOutputFormatter
     * @return outputFormatter the out formatter
     */
    public MessageFormatter getOutputFormatter() {
        return outputFormatter;
    }

	/**
	 * setOutputFormatter method
	 * set the outputFormatter
	 * @param outputFormatter the OutputFormatter
	 */
    public void setOutputFormatter(MessageFormatter outputFormatter) {
        this.outputFormatter = outputFormatter;
    }

    /**
     * getFormatterId
     * @return formatterId the formatter identifier
     */
    public String getFormatterId() {
        return formatterId;
    }
    
    /**
     * setFormatterId
     * @param formatterId the formatter identifier
     */
    public void setFormatterId(String formatterId) {
        this.formatterId = formatterId;
    }

	/**
	 * getExceptionFormatter method
	 * @return exceptionFormatter the MesageFormatter for a given exception
	 */
	public MessageFormatter getExceptionFormatter() {
		return exceptionFormatter;
	}

	/**
	 * setExceptionFormatter method
	 * set the exceptionFormatter
	 * @param exceptionFormatter the exceptionFormatter
	 */
	public void setExceptionFormatter(MessageFormatter exceptionFormatter) {
		this.exceptionFormatter = exceptionFormatter;
	}
}
