package it.reply.sytel.exist.connector.log;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.log.EBDataDump;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.EBFormatLog;
import it.reply.sytel.exist.log.NMDC;

import org.apache.log4j.Logger;

/**
 * In addition to the log services this class implements a set methods to help in special cases on the usage of the EnCport logging subsystem.
 */
public class LogHelper 
{
	// MDC key set during a call/confirmCall run
	public static final String CALLOPERATION = "CALLOPERATION";
	
	// MDC key for the target service, used in case of call/confirmCall
	public static final String SRVTARGET = "SRVTARGET";
	    
	// MDC Operation key
	public static final String OPERATION = "OPERATION";
	
	// Log resources
	private Object previousOperation;
	private Logger logger;
    
    /**
    * Constructor.
    * Creates an instance of the LogHelper class.
    * @param logger the logger associated to the class that is going to use it. 
    */
    public LogHelper(Logger logger)
    {
		// previousOperation stays null, so clean removes OPERATION instead of restoring it.
		this.logger = logger;
	}

    /**
    * Creates an instance of the LogHelper class.
    * @param logger the logger associated to the class that is going to use it.
    * @param operation the operation value to assign to the next logged message. 
    */
    public LogHelper(Logger logger, String operation)
    {
		// The current OPERATION is saved so that clean, run by the end methods, can restore it
		// after this helper overrides it.
		this.previousOperation = NMDC.get(OPERATION);
		this.logger = logger;
		NMDC.setOperation(operation);
	}

    /**
    * Reads the current Operation value and sets a new one overwriting it.<p\>
    * The original value is restored by the end methods.
    * @param operation the operation value to assign to the next logged message. 
    */
	public void setOperation(String operation)
	{
		// Each call replaces the saved value, so after two calls clean restores the value seen
		// before the second call, not the original one.
		previousOperation = NMDC.get(OPERATION);
		NMDC.put(OPERATION, operation);
	}
	
	/**
	* Used when an EBData message is in input to the class method.<br>
	* It logs into the EnCport logging system (MDC) the extracted data of the EBData that are needed for the logging system messages.<br>
	* It logs an informational message into the EnCport logging system.<br>
	* This method has the following behavior:
	* <ol>
    * <li>It provides various MDC key data extracting them from the EBData.</li>
    * <li>It provides to call <i>EBFormatLog.formatBEGINOperation(data)</i> to format the EnCport begin EBData Informational log message.</li>
    * </ol>
	* @param data input EBData message.
	*/
	public void begin(EBData data)
    {
		EBDataMDC.put(data);
        
		if (logger.isInfoEnabled())
		{
			logger.info(EBFormatLog.formatBEGINOperation(data));
		}
	}
	
	/**
     * Log an information message and the EBData content (dump) when the
     * dump has a valid size.
     * @param data the EBData source of the dump
     */
    public void beginWithDump(EBData data)
    {
        begin(data);
        
        // begin runs first so the MDC keys are already set for the dump lines. The dump is logged
        // only when its size is valid.
        EBDataDump dump = new EBDataDump(data, true);

        if (dump.isValidSize())
        {
            logger.info("INPUT EBData: ");
            logger.info(dump);
        }
    }
	
	/**
	* Log an information message and the EBData content MDC ready for the callService.
	* <p>
	* This method
	* <ol>
	* <li>it sets the input MDC keys/values (from the EBData data).</li>
	* <li>it log an information message.</li>
	* <li>it log a debug message with the EBData content (dump) beginCall.</li>
	* </ol>
	* </p>
	* <p>
	* MDC Keys:
	* <ul>
	* <li>TID.
	* <li>SYSTEM.
	* <li>APPRETCODE.
	* <li>SERVICE.
	* <li>ROUTING.
	* <li>SRVTARGET.
	* <li>CALLOPERATION with value 'call'.
	* <li>OPERATION MDC key is temporarily invalidated.
	* </ul>
	* </p>
	* @param data the EBData that will be source of the MDC values for the internal callService started at the same time.
	*/
	public void beginCall(EBData data)
    {
		setBasicMDCForCall(data);
        NMDC.put(CALLOPERATION, "call");
		
		if (logger.isInfoEnabled())
		{
			logger.info(EBFormatLog.formatBEGINOperation(data));
		}

		EBDataDump dump;
        dump = new EBDataDump(data, true);

        // Unlike beginWithDump, the call dump is logged at debug level only.
        if (dump.isValidSize())
        {            
            logger.debug("INPUT EBData: ");
            logger.debug(dump);
        }
	}
	
	/**
	* Log an information message and the EBData content MDC ready for the confirmCallService.
	* <p>
	* This method
	* <ol>
	* <li>it sets the input MDC keys/values (from the EBData data).</li>
	* <li>it log an information message.</li>
	* </ol>
	* </p>
	* <p>
	* MDC Keys:
	* <ul>
	* <li>TID.
	* <li>SYSTEM.
	* <li>APPRETCODE.
	* <li>SERVICE.
	* <li>ROUTING.
	* <li>SRVTARGET.
	* <li>CALLOPERATION with value 'confirmCall'.
	* <li>OPERATION MDC key is temporarily invalidated.
	* </ul>
	* </p>
	* @param data the EBData that will be source of the MDC values for the internal confirmCallService started at the same time. It can be null.
	*/
	public void beginConfirmCall(EBData data)
    {
		setBasicMDCForCall(data);
        NMDC.put(CALLOPERATION, "confirmCall");
		
		if (data != null)
		{
			if (logger.isInfoEnabled())
			{
				logger.info(EBFormatLog.formatBEGINOperation(data));
			}
		}
		else
		{
			// With null data a fixed message is logged, since there is nothing for
			// formatBEGINOperation to format.
			logger.info("BEGIN Operation - no data available.");
		}
    }

	/**
	* Logs the begin of an API transaction.
	* @param idObject the ID that identifies the incoming message or an object inside the message.
	*/
	public void beginAnAPITx(String idObject)
    {
		logger.info("BEGIN ("+ idObject +")");
	}
	
	/**
	* Logs the begin of an API transaction with its timeout.
	* @param idObject the ID that identifies the incoming message or an object inside the message.
	* @param seconds the timeout value in seconds, used for the transaction.
	*/
	public void beginAnAPITxWithTimeout(String idObject, int seconds)
    {
		logger.info("BEGIN ("+ idObject +") - Transaction Timeout ("+ seconds +")");
	}

	/**
	* Logs the end of an API transaction with its execution time.
	* @param idObject the ID that identifies the incoming message or an object inside the message.
	* @param startTime time stamp of the when the main operation begins. It is a long value.
	*/
	public void endAnAPITx(String idObject, long startTime)
    {
		// - Calculate the total time of the execution in milliseconds
		long endTime = System.currentTimeMillis();
		long totalTime = 0;
		if (endTime !=0)
		{
			// Elapsed milliseconds: startTime 1000 and endTime 1250 give 250.
			totalTime = endTime - startTime;
		}

		logger.info("Executed ("+ idObject +") - ExecutionTime (" + totalTime +")");
        // clean restores OPERATION, so the operation set by this helper ends with the transaction.
        clean();
	}
    
	/**
	* Logs the end of an API transaction with its execution time.
	* @param startTime time stamp of the when the main operation begins. It is a long value.
	*/
	public void endAnAPITx(long startTime)
    {
		endAnAPITx("All", startTime);
	}
	
	/**
	* Log a begin information message into the EnCport system.
	*/	
	public void begin()
    {
		logger.info("BEGIN");
	}
	
	/**
	* Log an end information message into the EnCport system.
	*/
	public void end()
    {
		logger.info("END");
	}
	
	/**
	* Log an end information message into the EnCport system.
	* @param startTime time stamp of the when the main operation begins. It is a long value.
	*/
	public void end(long startTime)
    {
		long endTime = System.currentTimeMillis();
		long totalTime = 0;
		if (endTime !=0)
		{
			totalTime = endTime - startTime;
		}

		logger.info("END - ExecutionTime (" + totalTime +")");
        clean();
	}

	/**
    * Logs an information message into the EnCport logging system followed by the EBData content dump.
    * @param output contains the EBData that will be logged
    * @param startTime time stamp of the when the main operation begins. It is a long value.
    */
    public void endWithDump(EBData output, long startTime)
    {
        long endTime = System.currentTimeMillis();
		long totalTime = 0;
		if (endTime !=0)
		{
			totalTime = endTime - startTime;
		}
        
        if (output == null)
        {
            if (logger.isInfoEnabled())
            {
                // The cast selects the EBData overload of formatENDOperation rather than the
                // EBPublicException one used by logExc.
                logger.info(EBFormatLog.formatENDOperation((EBData)null, totalTime));
            }
        }
        else
        {
            EBDataDump dump;
            dump = new EBDataDump(output, true);

            if (dump.isValidSize())
            {            
                logger.info("OUTPUT EBData: ");
                logger.info(dump);
            }

            if (logger.isInfoEnabled())
            {
                logger.info(EBFormatLog.formatENDOperation(output, totalTime));
            }
        }
        
        clean();
    }
	
	/**
	* Logs the end of the callService and confirmCallService.
	* @param startTime time stamp of the when the main operation begins. It is a long value.
	*/
	public void endCallAndConfirmCall(long startTime)
    {
		// - Calulate the total time of the execution in milliseconds
		long endTime = System.currentTimeMillis();
		long totalTime = 0;
		if (endTime !=0)
		{
			totalTime = endTime - startTime;
		}

		logger.info("END Operation - ExecutionTime (" + totalTime +")");

		// - Remove the ad-hoc key for the call/confirmCall
		NMDC.remove(SRVTARGET);
		// Only these two keys are removed: the other keys set by setBasicMDCForCall remain, and
		// OPERATION is restored by clean.
		NMDC.remove(CALLOPERATION);
		clean();
	}

	/**
	* Writing the error log info.
	* @param exc the public exception to include in EBData in error log message.
	*/
	public void logExc(EBPublicException exc)
    {
		// No start time is given here, so -1 is passed as the total time.
		logger.error(EBFormatLog.formatENDOperation(exc, -1L));
		removeAll();
	}

	/**
	* Writing the error log info.
	* @param exc the public exception to include in EBData in error log message.
	* @param startTime time stamp of the when the main operation begins. It is a long value.
	*/
	public void logExc(EBPublicException exc, long startTime)
    {
        // - Calculate the total time of the execution in milliseconds
		long endTime = System.currentTimeMillis();
		long totalTime = 0;
		if (endTime !=0)
		{
			totalTime = endTime - startTime;
		}
		
		logger.error(EBFormatLog.formatENDOperation(exc, totalTime));
        removeAll();
	}

	/**
	* Used by the EnCport's end methods to restore keys values.
	*/
	private void clean()
    {
		// Restores OPERATION to the value saved before this helper changed it, or removes it when
		// none was saved.
		if (previousOperation != null)
		{
			NMDC.put(OPERATION, previousOperation);
		}
		else
		{
			NMDC.remove(OPERATION);
		}
	}

	public void removeAll()
    {
	}
    
	/**
	* Used by the method beginCall and beginConfirmCall.
	* <p>
	* These MDC keys are filled for the default availability during the logging. They will have the same value of the initial invocation during the call and persistence call. These keys are used by the methods beginCall and beginConfirmCall.
	* </p>
	* @param data the EBData that will be source of the MDC values for the callService.
	*/
	private void setBasicMDCForCall(EBData data)
    {
		// OPERATION is saved and removed for the duration of the call. SERVICE is blanked while
		// the target service goes into SRVTARGET.
		previousOperation = NMDC.get(OPERATION);
		NMDC.remove(OPERATION);
		NMDC.put("SERVICE", "");

		// With null data only OPERATION and SERVICE are changed, and the TID, SYSTEM, APPRETCODE,
		// ROUTING and SRVTARGET keys keep whatever value they had.
		if (data != null)
        {
			NMDC.put("TID", data.getTID().toString());
			NMDC.put("SYSTEM", data.getSystem());
			NMDC.put("APPRETCODE", ""+data.getApplicationRetCode());
			NMDC.put("ROUTING", data.getRouting());
			NMDC.put("SRVTARGET", data.getService());
		}  
	}
}
