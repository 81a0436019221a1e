package it.reply.sytel.exist.mina.container.pool;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.container.MinaException;
import it.reply.sytel.exist.mina.container.MinaFormatter;

import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * This class contains a collection of Formatter
 */
public class MinaFormatterPool {
		
	/**
	 * This object contains all the formatter instances with the same formatterId
	 *
	 * The HashMap object is the collection of MinaFormatterId
	 * Each element of this hashMap is a Stack with the instances of the foramtter 
	 * with the same formatterId
	 */
	private HashMap<String, Stack<MinaFormatter>> formatters = new HashMap<String, Stack<MinaFormatter>>();
	
	/**
	 * Lazily created single instance; getPool is synchronized, so concurrent first calls still
	 * create only one pool.
	 */
	private static MinaFormatterPool instance;
	private static final String CFG_FILE = "MinaContainer.xml";
    private static Logger log = EAILogger.getLogger(MinaFormatterPool.class);
    
    /**
     * Private so the only way to obtain the pool is getPool.
     */
    private MinaFormatterPool() {}
    
    public static synchronized MinaFormatterPool getPool(){
    	log.debug("Getting Mina Formatter Pool");
    	if (instance == null){
    		instance = new MinaFormatterPool(); 	
    	}
    	return instance;
    }

    /**
     * This method return a MinaFormatter instance with the specified formatter Id
     * 
     * @param formatterId	the id of the MinaFormatter
     * @return a formatter wit the selected id
     * @throws MinaException
     */
	public synchronized MinaFormatter getFormatter(String formatterId) throws MinaException{
		
		log.debug("Requestig Formatter with id: '"+formatterId+"'");
		// Each stack holds only released formatters. A formatter handed out is in no stack until
		// the caller passes it to releaseFormatter, so callers must release what they get.
		Stack<MinaFormatter> formatterStack = formatters.get(formatterId);
		MinaFormatter formatter= null;
		
		try {
			if (formatterStack != null){
				//The formatter id is already present in the hashtalbe

				if (!formatterStack.isEmpty()){
					//A released instance is available in the stack
					formatter = formatterStack.pop();
					if (log.isDebugEnabled()){
						log.debug("Found Formatter instance '"+formatter+"' for the formatter id '"+formatterId+"' in cache");
					}
				}else{
					//The stack is empty. Create a new formatter
					formatter = createFormatter(formatterId);
					if (log.isDebugEnabled()){
						log.debug("Returning the new istance '"+formatter+"' for the formatter id '"+formatterId+"'");
					}
				}
					
			}else{
				//The Stack of the selected formatter id is not present
				//Create a new istance and create the relative stack
				formatter = createFormatter(formatterId);
				// The new stack starts empty because the new formatter goes to the caller. It
				// enters the stack only when released.
				formatterStack = new Stack<MinaFormatter>();

				formatters.put(formatterId, formatterStack);
				if (log.isDebugEnabled()){
					log.debug("Returning the new istance '"+formatter+"' for the Session '"+formatterId+"'");
				}
			}
			if(log.isDebugEnabled()){
				// The stack exists here in every branch, so this lookup is not null.
				log.debug("Formatter avalaible in the  '"+formatterId+"' stack : "+formatters.get(formatterId).size());
			}
			
			return formatter;
			
		}catch (Exception e) {
			// Every failure, including the ConfigurationException from createFormatter, reaches
			// the caller as a MinaException.
			throw new MinaException("Error in getting formatter: '"+formatterId+"'",e);
		}
	
	}


	/**
	 * This method provides to create a full configured MinaFormatter from the
	 * MinaContainer.xml file
	 * @param formatterId 	the id of the formatter
	 * @return	The full configured formatter
	 * @throws ConfigurationException
	 */
	private MinaFormatter createFormatter(String formatterId) throws ConfigurationException{
		
		MinaFormatter formatter = null;
		
		try {
					
			// Selects the MinaFormatter node whose formatter-id attribute equals formatterId.
			String formatterXpath = "//MinaFormatter[@formatter-id='"+formatterId+"']";
			
			// A new Configuration is built for each formatter created, so only requests that find
			// no released instance pay this cost.
			Configuration config = new Configuration(CFG_FILE);
			
			
			Configuration formatterConfig = config.getSubConfiguration(formatterXpath);
			
			// A missing node for this id is reported here and wrapped again by the catch below.
			if(formatterConfig == null){
				throw new ConfigurationException("Configuraton node for formatter: '"+formatterId+"' is null");
			}
			
			log.debug(formatterConfig.getName()+formatterXpath);
			
			formatter = new MinaFormatter(formatterConfig);
		
		}catch (Exception ce) {
			throw new ConfigurationException("Error in configuring formatter: '"+ formatterId+"'",ce);
		}
		return formatter;
 
	}
	
	/**
	 * This mehod provides to release a formatter. In other words
	 * place the formatter in the relative formatterStack so it can
	 * be used after
	 * 
	 * @param formatter		the formatter to release
	 */
	public synchronized void releaseFormatter(MinaFormatter formatter) {
		
		if (log.isDebugEnabled()){
			log.debug("Releasing the formatter instance '"+formatter+"' for Session '"+formatter.getFormatterId()+"'");
		}
		

		// Instances are keyed by their own getFormatterId. A null formatter fails here or in the
		// debug line above.
		Stack<MinaFormatter> formatterStack = formatters.get(formatter.getFormatterId());
		
		if (formatterStack != null){
			// The released instance goes on top, so the next getFormatter for this id returns the
			// most recently released one.
			formatterStack.push(formatter);
		}else{
			formatterStack = new Stack<MinaFormatter>();
			// On a new empty stack, inserting at index 0 is the same as a push.
			formatterStack.insertElementAt(formatter, 0);
			formatters.put(formatter.getFormatterId(), formatterStack);
		}
		if(log.isDebugEnabled()){
			log.debug("Formatters avalaible in the  '"+formatter.getFormatterId()+"' stack : "+formatters.get(formatter.getFormatterId()).size());
		}
	}
	
	
}
