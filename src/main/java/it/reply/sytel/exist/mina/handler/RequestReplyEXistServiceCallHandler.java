/*
 * Decodes each incoming MINA message into EBData with a pooled formatter, passes it to a pooled
 * ExistBUS through requestReply, and writes the encoded reply back to the same session. init reads
 * two flags, builds the formatter selector through Factory and fills a per-service map of
 * transaction flags, so messageReceived depends on init having succeeded. When the decoded service
 * is marked transacted, a VTxM transaction wraps the bus call and is committed or rolled back
 * before the reply or error frame is written. The bus pool is looked up on the first message and
 * then kept in a field shared by every session this handler serves.
 */
package it.reply.sytel.exist.mina.handler;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.core.pool.ExistBUSPool;
import it.reply.sytel.exist.core.pool.ExistBUSPoolManager;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaException;
import it.reply.sytel.exist.mina.container.MinaFormatter;
import it.reply.sytel.exist.mina.container.MinaUtils;
import it.reply.sytel.exist.mina.container.pool.MinaFormatterPool;
import it.reply.sytel.exist.mina.filter.selector.FormatterSelector;
import it.reply.sytel.exist.mina.handler.service.SeviceDetail;
import it.reply.sytel.exist.vtxm.TransactionManagerException;
import it.reply.sytel.exist.vtxm.VTxM;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * <p>
 * handler used to get a Service from exist bus and return as Service Result
 * </p>
 *
 */

public class RequestReplyEXistServiceCallHandler extends IoHandlerAdapter implements ExistHandler 
{
	

	/**
	 * Asked for a formatter id on every message; init throws when its configuration node is
	 * missing, so it is set after a successful init.
	 */
	private FormatterSelector formatterSelector = null;
	
	private static Logger log = EAILogger.getLogger(RequestReplyEXistServiceCallHandler.class);

	private ExistBUSPool existPool = null;
	
	private boolean skipEncoding;
	
	private boolean closeSessionOnException;
	
	private HashMap<String, SeviceDetail> serviceDetails = null;
	
	/**
	 * Any failure, including a missing formatter-selector node, is rethrown as
	 * InitializationException, and the finally block closes both sub-configurations whether or not
	 * init succeeded.
	 */
	public void init(Configuration conf) throws InitializationException
	{
		Configuration formatterSelectorConfig = null;
		Configuration serviceDetailConfig = null;
		try
		{
			log.debug("SimpleEXistServiceCallHandler: Init method call");
			skipEncoding = conf.getBoolean("@skip-encoder-elaboration",false);
			closeSessionOnException = conf.getBoolean("@close-session-on-exception",false);
			log.debug("Skip mina encoder elaboration: '"+skipEncoding+"'");
			log.debug("closeSessionOnException: '"+closeSessionOnException+"'");
			formatterSelectorConfig = conf.getSubConfiguration("./*[@type='formatter-selector']");
			serviceDetailConfig = conf.getSubConfiguration("ServicesDetails");
			if (formatterSelectorConfig == null)
			throw new ConfigurationException("Formatter Selector config node is null");
			Factory factory = new Factory(log);
			formatterSelector = (FormatterSelector)factory.createObject(formatterSelectorConfig);
			configureServicesDetail(serviceDetailConfig);
		}
		catch (Exception e) 
		{
			throw new InitializationException(e);
		}
		finally
		{
			if (formatterSelectorConfig != null)
			formatterSelectorConfig.close();
			if (serviceDetailConfig != null)
			serviceDetailConfig.close();
		}
		
	}
	
	/**
	 * A service id with no entry counts as not transacted, so unknown or unconfigured services run
	 * without a transaction.
	 */
	private boolean transactionRequired(String serviceId)
	{
		SeviceDetail service = serviceDetails.get(serviceId);
		if (service == null)
		return false;
		return service.isTransacted();
	}
	
	/**
	 * A TransactionManagerException is logged and reported as false, so callers then neither
	 * commit nor roll back.
	 */
	private boolean isTransacted()
	{
	    boolean transacted = false;
		try {
			transacted = VTxM.instance().isTransactionActive();
		} catch (TransactionManagerException exc) {
			log.error("Error in verifiing if transaction is active",exc);
		}
		return transacted;
	}
	
	/**
	 * Each SeviceDetail closes the configuration it is given; when two entries share an
	 * id-service, the later one replaces the earlier in the map.
	 */
	private void configureServicesDetail(Configuration config) throws ConfigurationException	
	{
		log.debug("Configuring services details");
		serviceDetails = new HashMap<String, SeviceDetail>();
		if (config == null)
			return;
		Configuration[] servicesConf = config.getSubConfigurations("Service");
		for (int i = 0; i < servicesConf.length; i++) {
			String idService = servicesConf[i].get("@id-service");
			serviceDetails.put(idService, new SeviceDetail(servicesConf[i]));
		}
	}

	/**
	 * Delegates to the adapter first and then logs the cause; the session is left open here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		super.exceptionCaught(session, cause);
		log.error(cause);
	}
	
	/**
	 * The order matters. The context is pushed first so the finally block can pop it. The message
	 * is decoded before the transaction check because the service id comes from the decoded data.
	 * The transaction begins before the bus call so the bus work runs inside it. Commit happens
	 * before the reply is written.
	 */
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		MinaFormatterPool pool = null;
		MinaFormatter formatter = null;
		IoBuffer in = null;
		ExistBUS exist = null;
		EBData inputEBData = null;
		
		try
		{
			NMDC.push();
			NMDC.setServer(MinaUtils.serverName);
			NMDC.setSubSystem("MINACONTAINER");
			
			log.debug("SimpleEXistServiceCallHandler: Received message: '"+ message+"' istance of ExistIoBufferWrapper: "+(message instanceof ExistIoBufferWrapper));
			
			in  = ((ExistIoBufferWrapper)message).getInnerBuffer();
			log.debug("Getting MinaFormatterPool");
			pool = MinaFormatterPool.getPool();
			// The formatter is taken from the shared pool and handed back in the finally block; a
			// non-null formatter is also what lets the catch block build an error frame.
			formatter = pool.getFormatter(formatterSelector.getFormatterId(message));
			
			inputEBData = formatter.getInputFormatter().ioBuffer2EBData(in);
			EBDataMDC.put(inputEBData);
			if (transactionRequired(inputEBData.getService()))
			{
				log.debug("Service '"+inputEBData.getService()+"' required transaction");
				handleTransaction();
			}
			try
			{
				// Looked up only while the field is still null, so later messages reuse the pool
				// found for the first one.
				if (existPool  == null)
				{
					if (log.isDebugEnabled())
				  log.debug("Getting ExistBUS Pool for MINACONTAINER");
					existPool  = ExistBUSPoolManager.instance().getExistBUSPool("MINACONTAINER");
				
				}
			}
			catch (Exception exc)
			{
				// The wrapped failure reaches the outer catch with the formatter already set, so
				// the client still gets an error frame and a transaction begun above is rolled
				// back.
				throw new MinaException("Error getting the ExistBUS pool for 'MINACONTAINER'",exc);
			}
			
			if (log.isDebugEnabled())
				log.debug("Input EBData:\n"+inputEBData);
			
			// The pool chooses the bus from the input data; the finally block returns it, and it
			// is still null there if a failure happened before this line.
			exist = existPool.getExistBUS(inputEBData);
			EBData outputEBData = exist.requestReply(inputEBData);
			log.debug("Output EBData:\n"+ outputEBData);
			
			IoBuffer outBuffer = formatter.getOutputFormatter().ebData2IoBuffer(outputEBData);
			log.debug("Produced IoBuffer:"+outBuffer);
			
			// An exception thrown by the commit reaches the catch block before any reply has
			// been written, so only the error buffer is written.
			if (isTransacted())
				tryToCommitTransaction();
			session.write(new ExistIoBufferWrapper(outBuffer,skipEncoding));
		}
		catch (Exception e)
		{
			// The error reply needs a formatter, so a failure before a formatter was obtained
			// gets no reply: the session is closed instead.
			log.error("Catch Exception: ",e);
			if (formatter != null)
			{
				// Rolls back only if a transaction is still active; a rollback failure is logged
				// so the error frame is still written.
				if (isTransacted())
				{
					log.debug("Rollbacking transaction");
					try
					{
						rollbackTransaction();
					}
					catch (Exception exc)
					{
						log.error("Error in Rollbacking transaction");
					}
				}
				
				log.debug("Creating Error IoBuffer");
				// The error frame is built from the raw inner buffer of the original message and
				// the exception, not from decoded data, so it can be produced even when decoding
				// itself failed.
				IoBuffer errorBuffer = formatter.getExceptionFormatter().exception2EBData(((ExistIoBufferWrapper)message).getInnerBuffer(),e);
				log.debug("Produced Error IoBuffer:"+errorBuffer);
				session.write(new ExistIoBufferWrapper(errorBuffer,skipEncoding));
				if (closeSessionOnException)
				{
					log.debug("Closing session on error");
					session.close(false);
				}
			}
			else
				session.close(false); // no formatter, so no error frame: do not leave the client waiting
		}
		finally
		{
			try
			{
				if (existPool != null)
					existPool.releaseExistBUS(exist);
			}
			catch (Exception exc)
			{
				log.warn("Exception releasing ExistBUS to pool",exc);
			}
			try
			{
				// Balances the push at the start of the try, whatever path the method took.
				NMDC.pop();
			}
			catch (Exception exc)
			{
				log.warn("Exception cleaning NMDC",exc);
			}
			if (formatter != null)
			{
				try
				{
					log.debug("filterWrite(): release formatter");
					// pool is always set whenever formatter is, because the formatter was obtained
					// from it.
					pool.releaseFormatter(formatter);
				}
				catch (Exception e) 
				{
					log.error("Error in release formatter: '"+formatter+"'");
				}	
			}
		}
	
	}
	
	/**
	 * Runs after decoding and before the bus call, so the bus work joins the transaction started
	 * on the current VTxM instance.
	 */
	private void handleTransaction() throws TransactionManagerException
	{
		if (log.isDebugEnabled())
			log.debug("Starting Transaction");
		VTxM.instance().begin();
		if (log.isDebugEnabled())
			log.debug("Started Transaction: "+VTxM.instance().getXid());
	}
	
	/**
	 * A transaction whose status string is MARKED_ROLLBACK is rolled back instead of committed;
	 * any exception propagates to messageReceived, whose catch rolls back if still active and
	 * writes an error frame.
	 */
	private void tryToCommitTransaction() throws TransactionManagerException
	{
		VTxM vtxm = VTxM.instance();
		if (vtxm.getTransactionStatus().equals("MARKED_ROLLBACK"))
		{
			if (log.isDebugEnabled())
				log.debug("Transaction: "+vtxm.getXid()+" is marked for Rollback. Rollback transaction");
			vtxm.rollback();
		}
		else
		{
			if (log.isDebugEnabled())
				log.debug("Committing Transaction: "+VTxM.instance().getXid());
			VTxM.instance().commit();
		
		}
	}
	
	/**
	 * Swallows the TransactionManagerException after logging it, so callers continue to the error
	 * reply.
	 */
	private void rollbackTransaction()
	{
		try
		{
			log.info("Rolling back Transaction: "+VTxM.instance().getXid());
			VTxM.instance().rollback();
		}
		catch (TransactionManagerException exc)
		{
			log.error("Cannot rollback transaction",exc);
		}
	}
	
	/**
	 * Prints the idle count for the given status to standard output and takes no other action, so
	 * idle sessions stay open.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		System.out.println("IDLE " + session.getIdleCount( status ));
	}
}
