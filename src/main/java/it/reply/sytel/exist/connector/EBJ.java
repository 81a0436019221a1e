package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.connector.channels.EBJChannel;
import it.reply.sytel.exist.connector.channels.EBJChannelException;
import it.reply.sytel.exist.connector.extensions.EBJExtension;
import it.reply.sytel.exist.connector.extensions.EBJExtensionException;
import it.reply.sytel.exist.connector.log.LogHelper;
import it.reply.sytel.exist.connector.transaction.EBJTransaction;
import it.reply.sytel.exist.connector.transaction.EBJTransactionException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.utils.concurrency.ConcurrencyManager;
import it.reply.sytel.exist.utils.concurrency.ServiceConcurrencyInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class EBJ {
	public static final String EBJ_SUBSYSTEM = "EBJConnector";

	public static final String EBJ_EXTENSION_ERROR = "EBJ_EXTENSION_ERROR";
	public static final String EBJ_CHANNEL_ERROR = "EBJ_CHANNEL_ERROR";
	public static final String EBJ_TRANSACTION_ERROR = "EBJ_TRANSACTION_ERROR";
	public static final String EBJ_MANAGEMENT_ERROR = "EBJ_MANAGEMENT_ERROR";
	public static final String EBJ_UNESPECTED_ERROR = "EBJ_UNESPECTED_ERROR";

	public static final String EBJ_INVALID_OPERATION = "EBJ_INVALID_OPERATION";
	public static final String EBJ_INVALID_INPUT_DATA = "EBJ_INVALID_INPUT_DATA";

	public static final String REQUEST = "Request";
	public static final String REQUEST_REPLY = "RequestReply";
	public static final String GET_REQUEST = "GetRequest";
	public static final String GET_REPLY = "GetReply";
	public static final String SEND_REPLY = "SendReply";
	public static final String RECEIVE_MESSAGE = "ReceiveMessage";
	public static final String SEND_MESSAGE = "SendMessage";

	public static final String REQUEST_GETREPLY = "Request-GetReply";
	public static final String SEND_MESSAGE_RECEIVE_MESSAGE = "SendMessage-ReceiveMessage";

	/**
	 * Runtime class name, so a subclass reports its own name in error parameters.
	 */
	private String classname = this.getClass().getName();

	private static Logger logger = EAILogger.getLogger(EBJ.class);

	/**
	 * The default name of the EBJ configuration file
	 */
	private final static String DEFAULT_CONFIG_FILE = "EBConnectorConfig.xml";

	// ID delle operazioni
	private final static int OP_REQUEST = 0;
	private final static int OP_REQUEST_REPLY = 1;
	private final static int OP_GET_REQUEST = 2;
	private final static int OP_GET_REPLY = 3;
	private final static int OP_SEND_REPLY = 4;
	private final static int OP_RECEIVE_MESSAGE = 5;
	private final static int OP_SEND_MESSAGE = 6;
	/**
	 * The position of each name must equal its OP_* value. The last two entries have no OP id and
	 * are reached only by name in executeCall.
	 */
	private final static String[] OPERATION_NAME = { REQUEST, REQUEST_REPLY,
			GET_REQUEST, GET_REPLY, SEND_REPLY, RECEIVE_MESSAGE, SEND_MESSAGE,
			REQUEST_GETREPLY, SEND_MESSAGE_RECEIVE_MESSAGE };

	private EBJManagement ebjManager = null;
	private String confFileName;
	/**
	 * Channels that reported pending acknowledgements after an operation. As a Set it holds each
	 * channel once.
	 */
	private Set needsAcknowledgement = new HashSet();
	private LogHelper log;
	/**
	 * Tells confirmCall whether the last call() left something to commit, roll back or
	 * acknowledge.
	 */
	private boolean isNecessaryConfirmCall = false;
	/**
	 * True from the end of call() until confirmCall() completes. See checkInvocation.
	 */
	private boolean isCallInvoked = false;
	/**
	 * Transactions begun through this instance, mapping id to EBJTransaction. Insertion order is
	 * begin order, which commitAll and rollbackAll walk in reverse.
	 */
	private Map transactionsList = new LinkedHashMap();
	private EBJCall ebjCall;
	private EBData localInput;
	private EBJInvocationContext ebjInvocationContext = null;

	/**
	 * Constructor.
	 * 
	 * @param confFileName
	 *            the name of the configuration file.
	 */
	public EBJ(String confFileName) throws EBPublicException {
		logger.debug("BEGIN EBJ(String confFileName)");
		this.confFileName = confFileName;
		log = new LogHelper(logger);
		init();
		logger.debug("END EBJ(String confFileName)");
	}

	/**
	 * Constructor using the default configuration file.
	 */
	public EBJ() throws EBPublicException {
		this(DEFAULT_CONFIG_FILE);
	}

	/**
	 * Initializes the class.
	 * 
	 * @exception EBPublicException
	 *                if the initialization process fails for some reasons.
	 */
	private void init() throws EBPublicException {
		logger.debug("BEGIN init()");
		
		try {
			ebjManager = new EBJManagement(confFileName);
			// Set the invocation context
			ebjInvocationContext = new EBJInvocationContext();
			ebjInvocationContext.setSubSystem(EBJ_SUBSYSTEM);
			ebjInvocationContext.setEbjManagement(ebjManager);
		} catch (EBJChannelException exc) {
			throwEBPublicException(EBJ_CHANNEL_ERROR, exc);
		}
		logger.debug("END init()");
	}

	/**
	 * Invokes an asynchronous request.
	 */
	public void request(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(REQUEST, input);
		this.execute(input, OP_REQUEST);
	}

	/**
	 * Invokes a synchronous request.
	 * 
	 * @return The reply (EBData object) from the server.
	 */
	public EBData requestReply(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(REQUEST_REPLY, input);
		return this.execute(input, OP_REQUEST_REPLY);
	}

	/**
	 * Sends a reply to the server.
	 */
	public void sendReply(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(SEND_REPLY, input);
		this.execute(input, OP_SEND_REPLY);
	}

	/**
	 * Invokes a synchronous get request.
	 * 
	 * @return The EBData object of the request.
	 */
	public EBData getRequest(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(GET_REQUEST, input);
		return this.execute(input, OP_GET_REQUEST);
	}

	/**
	 * Invokes an asynchronous get reply.
	 * 
	 * @return The EBData object of the request.
	 */
	public EBData getReply(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(GET_REPLY, input);
		return this.execute(input, OP_GET_REPLY);
	}

	/**
	 * Invokes an asynchronous send message.
	 */
	public void sendMessage(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(SEND_MESSAGE, input);
		this.execute(input, OP_SEND_MESSAGE);
	}

	/**
	 * Invokes an asynchronous receive message.
	 * 
	 * @return The EBData object of the request.
	 */
	public EBData receiveMessage(EBData input) throws EBPublicException {
		ebjInvocationContext.setContext(RECEIVE_MESSAGE, input);
		return this.execute(input, OP_RECEIVE_MESSAGE);
	}

	/**
	 * Invokes a physical connection to the server.
	 * 
	 * @param idChannel
	 *            the channel identificator for which the physical connection
	 *            has to be cast.
	 *            <p>
	 *            Take into account that the physical connection is automatically
	 *            cast when some operations are invoked, but in particular contexts
	 *            it can be useful to cast this connection before the invocation
	 *            of one of them, and invoke the disconnect operation of connector,
	 *            that is <code>disconnect(idChannel)</code>, at the end.
	 */
	public void connect(String idChannel) throws EBPublicException {
		try {
			ebjManager.getChsManager().connect(idChannel);
		} catch (EBJChannelException exc) {
			throw new EBPublicException("EBJ_CONNECTION_EXCEPTION",
					new String[][] { { "exc", exc.toString() } });
		}
	}

	/**
	 * Invokes a physical disconnection to the server.
	 * 
	 * @param idChannel
	 *            the channel identificator for which the physical connection
	 *            has to be discast.
	 *            <p>
	 *            For more information, see the connecting operation.
	 */
	public void disconnect(String idChannel) throws EBPublicException {
		try {
			ebjManager.getChsManager().disconnect(idChannel);
		} catch (EBJChannelException exc) {
			throw new EBPublicException("EBJ_DISCONNECTION_EXCEPTION",
					new String[][] { { "exc", exc.toString() } });
		}
	}

	/**
	 * Invokes the acknowledge of the Data object passed as parameter.
	 * 
	 * @param input
	 *            the data to which the <code >acknowledge</code>
	 *            operation is applied.
	 */
	public void acknowledge(EBData input) throws EBPublicException {
		long startTime = 0;
		NMDC.push();
		try {
			log.setOperation("Acknowledge");
			log.begin(input);
			startTime = System.currentTimeMillis();
			EBJService service = ebjManager.getEBJService(input);
			EBJChannel channel = service.getChannel();
			channel.acknowledge(input);
			// The channel stays recorded while it still reports pending acknowledgements after
			// this one.
			if (!channel.needsAcknowledge()) {
				this.needsAcknowledgement.remove(channel);
			}
			log.end(startTime);
			return;
		} catch (EBJChannelException exc) {
			throwEBPublicException(EBJ_CHANNEL_ERROR, input, exc, startTime);
			return;
		} catch (EBJException exc) {
			throwEBPublicException(EBJ_MANAGEMENT_ERROR, input, exc, startTime);
			return;
		} catch (RuntimeException exc) {
			throwEBPublicException(EBJ_UNESPECTED_ERROR, input, exc, startTime);
			return;
		} finally {
			NMDC.pop();
		}
	}

	/**
	 * Invokes the acknowledge of all Data objects activated on the active channels 
	 * (for all services)
	 */
	public void acknowledgeAll() throws EBPublicException {
		localAcknowledgeAll();
	}

	/**
	 * Tests if some Data received from the service passed as a parameter 
	 * needs acknowledgment.
	 */
	public boolean needsAcknowledge(EBData data) throws EBPublicException {
		return this.localNeedsAcknowledge(data);
	}

	/**
	 * Tests if at least a Data received needs acknowledgment.
	 */
	public boolean needsAcknowledge() {
		// True while any channel recorded by execute has not been cleared by acknowledgeAll,
		// confirmCall or an acknowledge that left it with nothing pending.
		return (this.needsAcknowledgement.size() > 0) ? true : false;
	}

	/**
	 * Invokes the request.
	 * 
	 * @param input
	 *            the data to be sent to the service. These data is specified in
	 *            the EBData format.
	 * @return The output data of the operation. These data is represented in
	 *         the EBData format.
	 */
	public EBData call(EBData input) throws EBPublicException {
		log.beginCall(input);
		checkInvocation(false);
		// input may get its service switched below. localInput keeps an EBData built before that
		// switch, for the confirmCall log.
		input = new EBData(input);
		localInput = new EBData(input);
		long startTime = System.currentTimeMillis();
		EBData output = null;
		String targetService = null;
		String serviceName = "";
		try {
			try {
				NMDC.push();
				this.ebjCall = ebjManager.getEBJCall(input);
				logger.debug(this.ebjCall.toString());
				targetService = this.ebjCall.getTargetService();
				// A configured target service replaces the service on the request, and the
				// caller's name is put back on the output afterwards. Errors from setService are
				// ignored, leaving the name as it was.
				if (targetService != null) {
					serviceName = input.getService();
					try {
						input.setService(targetService);
					} catch (EBException e) {
					}
				}
				if (this.ebjCall.getUseTransaction()) {
					localBegin(this.ebjCall.getIdTransaction());
					// Raised before executeCall, so a call that throws can still be rolled back by
					// confirmCall(false). If localBegin throws, the flag stays false and
					// confirmCall does nothing.
					isNecessaryConfirmCall = true;

					logger.debug("Execute the call.");
					output = executeCall(this.ebjCall.getIdOperation(), input);
				} else {
					logger.debug("Execute the call without using transaction.");
					output = executeCall(this.ebjCall.getIdOperation(), input);
					// Without a transaction the flag is raised only on success, so a failed call
					// leaves confirmCall nothing to acknowledge.
					isNecessaryConfirmCall = true;
				}
			} finally {
				NMDC.pop();
			}

			// Skipped when the operation returned no output.
			if (targetService != null && output != null) {
				try {
					output.setService(serviceName);
				} catch (EBException e) {
				}
			}
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, input, exc, startTime);
		} catch (EBJException exc) {
			throwEBPublicException(EBJ_MANAGEMENT_ERROR, input, exc, startTime);
		} finally {
			// Set in finally, so it is set even when the call throws. After any call() the only
			// accepted operation is confirmCall(). It is set only after executeCall returns, so
			// the nested operations still pass their own checkInvocation(false).
			isCallInvoked = true;
		}
		log.endCallAndConfirmCall(startTime);
		return output;
	}

	/**
	 * Invokes the confirm of the call.
	 * 
	 * @param typeConfirm
	 *            For commit set true and for rollback set false
	 */
	public void confirmCall(boolean typeConfirm) throws EBPublicException {
		log.beginConfirmCall(localInput);
		checkInvocation(true);
		long startTime = System.currentTimeMillis();
		if (isNecessaryConfirmCall) {
			if (this.ebjCall.getUseTransaction()) {
				String idTransaction = this.ebjCall.getIdTransaction();
				// Commit or rollback happens only while the handler still reports at least one
				// listed transaction active. Otherwise confirmCall just resets the flags.
				boolean active = false;
				StringTokenizer txTokens = new StringTokenizer(idTransaction, ",");
				while (!active && txTokens.hasMoreTokens()) {
					active = this.isTransactionActive(txTokens.nextToken().trim());
				}
				if (active) {

					if (typeConfirm) {
						// Acknowledgements are sent before the commit and only on commit. A
						// rollback leaves the recorded channels pending.
						localAcknowledgeAll();
						localCommit(idTransaction);
					} else {
						logger.debug("ROOLBACK TRANSACTION.");
						localRollback(idTransaction);
					}
				}
			} else {
				if (typeConfirm) {
					localAcknowledgeAll();
				}
			}
			isNecessaryConfirmCall = false;
		}
		// Reached only if acknowledgement, commit and rollback did not throw. On an exception both
		// flags keep their values and the instance still expects confirmCall.
		isCallInvoked = false;
		log.endCallAndConfirmCall(startTime);
	}

	// *************************************TRANSACTIONS
	// HANDLING**********************************************//

	/**
	 * Begins the default transaction.
	 */
	public void begin() throws EBPublicException {
		try {
			String idTransaction = ebjManager.getTransactionHandler().getDefaultTransactionlID();
			log.setOperation("begin");
			checkInvocation(false);
			beginTransactions(idTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		} finally {
			log.removeAll();
		}
	}
	/**
	 * Begins the default transaction.
	 * @param second, the timeout of the transaction
	 * in seconds
	 */
	public void begin(int second) throws EBPublicException {
		try {
			String idTransaction = ebjManager.getTransactionHandler().getDefaultTransactionlID();
			log.setOperation("begin");
			checkInvocation(false);
			beginTransactions(idTransaction, second);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		} finally {
			log.removeAll();
		}
	}

	/**
	 * Begins all the listed EBJ-Transactions.
	 * @param listTransaction a comma-separated list of transactions' ids
	 */
	public void begin(String listTransaction) throws EBPublicException {
		log.setOperation("begin");
		checkInvocation(false);
		try {
			beginTransactions(listTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	/**
	 * Begins all the listed EBJ-Transactions with the timeout equal 
	 * to <code>second</code>
	 * @param listTransaction a comma-separated list of transactions' ids
	 * @param second, the timeout of the transaction in seconds
	 */
	public void begin(String listTransaction, int second)
			throws EBPublicException {
		log.setOperation("begin");
		checkInvocation(false);
		try {
			beginTransactions(listTransaction, second);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		} finally {
			log.removeAll();
		}
	}

	/**
	 * Invokes commit on the default EBJ-Transaction
	 */
	public void commit() throws EBPublicException {
		try {
			String idTransaction = ebjManager.getTransactionHandler().getDefaultTransactionlID();
			log.setOperation("commit");
			checkInvocation(false);

			commitTransactions(idTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		} finally {
			log.removeAll();
		}
	}

	/**
	 * Call commit to the list of transactions
	 * @param listTransaction the list of EBJ-Transactions' ids
	 * separated by comma
	 */
	public void commit(String listTransaction) throws EBPublicException {
		log.setOperation("commit");
		checkInvocation(false);
		try {
			commitTransactions(listTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	/**
	 * Invokes commit on all active EBJ-Transactions
	 *
	 */
	public void commitAll() throws EBPublicException {
		log.setOperation("commitAll");
		long startTime = System.currentTimeMillis();
		checkInvocation(false);
		Object[] arTx = transactionsList.keySet().toArray();
		// Calling with no begun transaction is an error, not a no-op.
		if (arTx.length == 0) {
			throw new EBPublicException(EBJ_TRANSACTION_ERROR, new String[][] {
					{ "className", classname }, { "method", "commitAll()" },
					{
							"cause",
							"This command is incompatible "
									+ "with the state of the transactions. "
									+ "There aren't transactions active." } });
		}
		// The LinkedHashMap keeps begin order, so the last key is the most recently begun id. The
		// key array is re-read after each removal until the map is empty.
		while (arTx.length != 0) {
			logger.debug("transactionsList size <" + arTx.length + ">");
			// Commit the EBJ transactions in the inverse sequential order
			String idTransaction = (String) arTx[(arTx.length - 1)];
			logger.debug("Commit of the transaction <" + idTransaction + ">");
			try {
				((EBJTransaction) transactionsList.get(idTransaction)).commit();
				transactionsList.remove(idTransaction);
			} catch (EBJTransactionException exc) {
				logger.info("During the commit operation on the EBJTransaction <"
								+ idTransaction + "> an exception has been taken.");
				// A failed commit drops that id and rolls back every remaining transaction before
				// raising the error, so nothing is left in transactionsList.
				transactionsList.remove(idTransaction);
				if (!transactionsList.isEmpty()) {
					rollbackAll();
				}
				throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
			}
			arTx = transactionsList.keySet().toArray();
			logger.debug("transactionsList size <" + arTx.length + ">");
		}
		log.endAnAPITx(startTime);
	}

	/**
	 * Invokes rollback on the default EBJ-Transaction
	 */
	public void rollback() throws EBPublicException {
		try {
			String idTransaction = ebjManager.getTransactionHandler().getDefaultTransactionlID();
			log.setOperation("rollback");
			checkInvocation(false);
			rollBackTransactions(idTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	/**
	 * Call rollback to the list of transactions
	 * @param listTransaction the list of EBJ-Transactions' ids
	 * separated by comma
	 */
	public void rollback(String listTransaction) throws EBPublicException {
		log.setOperation("rollback");
		checkInvocation(false);
		try {
			rollBackTransactions(listTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	/**
	 * Invokes rollback on all active EBJ-Transactions
	 */
	public void rollbackAll() throws EBPublicException {
		log.setOperation("roolBackAll");
		long startTime = System.currentTimeMillis();
		checkInvocation(false);
		Object[] arTx = transactionsList.keySet().toArray();
		if (arTx.length == 0) {
			throw new EBPublicException(EBJ_TRANSACTION_ERROR, new String[][] {
					{ "className", classname },{ "method", "rollbackAll()" },
					{
							"cause",
							"This command is incompatible "
									+ "with the state of the transactions. "
									+ "There aren't transactions active." } });
		}
		// A failed rollback is logged and its id is removed anyway. The loop therefore always
		// empties the list and raises nothing for a single transaction.
		while (arTx.length != 0) {
			logger.debug("transactionsList size <" + arTx.length + ">");
			// Rollback the EBJ transactions in the inverse sequential order
			String idTransaction = (String) arTx[(arTx.length - 1)];
			logger.debug("Commit of the transaction <" + idTransaction + ">");
			try {
				((EBJTransaction) transactionsList.get(idTransaction))
						.rollback();
				transactionsList.remove(idTransaction);
			} catch (EBJTransactionException exc) {
				logger.error("During the rollback operation on the EBJTransaction <"
								+ idTransaction
								+ "> an exception has been caught.", exc);
				transactionsList.remove(idTransaction);
			}
			arTx = transactionsList.keySet().toArray();
			logger.debug("transactionsList size <" + arTx.length + ">");
		}
		log.endAnAPITx(startTime);
	}

	/**
	 * Tests if the default transaction is active
	 */
	public boolean isTransactionActive() throws EBPublicException {
		try {
			return isTransactionActive(ebjManager.getTransactionHandler().getDefaultTransactionlID());
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
			// Not reached, because throwEBPublicException always throws.
			return false;
		}
	}

	/**
	 * Test if the trasaction passed as parameter is active
	 * @param idTransaction the transaction ID
	 */
	public boolean isTransactionActive(String idTransaction)
			throws EBPublicException {
		EBJTransaction ebjTx = null;
		boolean active = false;
		try {
			// Asks the transaction handler, not transactionsList. The answer does not depend on
			// whether the id was begun through this instance.
			ebjTx = (EBJTransaction) ebjManager.getTransactionHandler().getEBJObject(idTransaction);
			active = ebjTx.isTransactionActive();
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
		return active;
	}

	/**
	 * Invokes `setTransactionTimeout <seconds>' commad on the default
	 * EBJTransaction
	 * @param second the seconds of timeout
	 */
	public void setTransactionTimeout(int second) throws EBPublicException {
		try {
			setTransactionTimeout(ebjManager.getTransactionHandler().getDefaultTransactionlID(),second);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	/**
	 * Invokes `setTransactionTimeout <seconds>' commad on the EBJTransaction
	 * @param idTransaction the transaction ID
	 * @param second the seconds of timeout
	 */
	public void setTransactionTimeout(String idTransaction, int second)
			throws EBPublicException {
		log.setOperation("setTransactionTimeout");
		checkInvocation(false);
		EBJTransaction ebjTx = null;
		try {
			ebjTx = (EBJTransaction) ebjManager.getTransactionHandler().getEBJObject(idTransaction);
			ebjTx.setTransactionTimeout(second);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
		log.end();
	}

	/**
	 * Gets the list of active transaction
	 * @return a List object of EBJ-Transactions' ids
	 */
	public List getActiveTransactions() {
		// A snapshot of ids in begin order. Later begins, commits and rollbacks do not change it.
		return Collections.unmodifiableList(Arrays.asList(transactionsList
				.keySet().toArray()));
	}

	/**
	 * Allow to deallocate some resources by the object
	 */
	public void destroy() {
		ebjManager.destroy();
	}

	/**
	 * Invokes a specific command on the specific channel.
	 * 
	 * @param input
	 *            the data to be transmitted.
	 * @param operationId
	 *            a valid operation number. The available operations are:
	 *            OP_REQUEST, OP_REQUEST_REPLY, OP_GET_REQUEST, OP_GET_REPLY,
	 *            OP_SEND_REPLY, OP_RECEIVE_MESSAGE, OP_SEND_MESSAGE.
	 * 
	 * @exception EBPublicException
	 *                if an exception occurs during the operation.
	 */
	private EBData execute(EBData input, int operationId)
			throws EBPublicException {
		// operationId indexes OPERATION_NAME directly. An id past the array fails here with an
		// index error. Ids 7 and 8 have names but reach the default case of the channel overload.
		String operation = OPERATION_NAME[operationId];
		log.setOperation(operation);
		log.beginWithDump(input);
		long startTime = System.currentTimeMillis();
		input = new EBData(input);
		EBData output = null;
		ServiceConcurrencyInfo serviceConcInfo = null;
		NMDC.push();
		// The NMDC and context pushes are paired with the pops in the finally below. executeCall
		// nests two of these executions for the combined names.
		ebjInvocationContext.push();
		try {
			
			// MANAGE THE THREADS
			try {
				// A configuration error here is ignored. serviceConcInfo stays null and the
				// operation runs without an entry to remove.
				serviceConcInfo = ConcurrencyManager.instance().add("EBJ", input);
			} catch (XMLConfigException exc) {
			}
			// Retrieve the service to manage
			EBJService service = ebjManager.getEBJService(input);
			// Retrieve the right extension
			EBJExtension extension = service.getExtension(operation);
			// Execute the extension
			if (extension != null) {
				// The extension may return a different EBData. The channel receives whatever it
				// returns.
				input = extension.extIn(input);
				logger.info("Performed the input extension.");
			}
			// Management of the data
			EBJChannel channel = service.getChannel();
			channel.connect();
			channel.start();
			try {
				output = this.execute(channel, input, operationId);
				// Channels with pending acknowledgements are remembered, once each, for
				// acknowledgeAll and confirmCall.
				if (channel.needsAcknowledge()) {
					this.needsAcknowledgement.add(channel);
				}
			} finally {
				// The channel is ended whether the operation succeeds or throws.
				channel.end();
			}
			// Execute the extension
			if (extension != null && output != null) {
				output = extension.extOut(output);
				logger.info("Performed the output extension.");
			}
			log.endWithDump(output, startTime);
			log.removeAll();
		} catch (EBPublicException exc) {
			log.logExc(exc, startTime);
			throw exc;
		} catch (EBJExtensionException exc) {
			throwEBPublicException(EBJ_EXTENSION_ERROR, input, exc, startTime);
		} catch (EBJChannelException exc) {
			throwEBPublicException(EBJ_CHANNEL_ERROR, input, exc, startTime);
		} catch (EBJException exc) {
			throwEBPublicException(EBJ_MANAGEMENT_ERROR, input, exc, startTime);
		} catch (RuntimeException exc) {
			throwEBPublicException(EBJ_UNESPECTED_ERROR, input, exc, startTime);
		} finally {
			// Also reached when the service, extension or channel lookup, or connect, throws.
			if (serviceConcInfo != null) {
				serviceConcInfo.remove();
			}
			NMDC.pop();
			ebjInvocationContext.pop();
		}
		return output;
	}

	/**
	 * Executes a specific command on the specific channel.
	 * 
	 * @param channel
	 *            the Channel object used to connect with the backend server.
	 * @param input
	 *            the data to be transmitted.
	 * @param operation
	 *            a valid operation number. The available operations are:
	 *            OP_REQUEST, OP_REQUEST_REPLY, OP_GET_REQUEST, OP_GET_REPLY,
	 *            OP_SEND_REPLY, OP_RECEIVE_MESSAGE, OP_SEND_MESSAGE.
	 * @return the data returned by the channel, or null for the operations
	 *         without a result.
	 * 
	 * @exception EBPublicException
	 *                if the operation isn't valid.
	 */
	private EBData execute(EBJChannel channel, EBData input, int operation)
			throws EBPublicException, EBJChannelException {
		// Checked here because the public operation methods do not check the call state
		// themselves. This check runs after the channel is connected and started, and the caller's
		// finally still ends the channel.
		checkInvocation(false);
		NMDC.push();
		EBData output = null;
		try {
			switch (operation) {
			case OP_REQUEST:
				channel.request(input);
				break;

			case OP_REQUEST_REPLY:
				output = channel.requestReply(input);
				break;

			case OP_GET_REQUEST:
				output = channel.getRequest(input);
				break;

			case OP_GET_REPLY:
				output = channel.getReply(input);
				break;

			case OP_SEND_REPLY:
				channel.sendReply(input);
				break;

			case OP_RECEIVE_MESSAGE:
				output = channel.receiveMessage(input);
				break;

			case OP_SEND_MESSAGE:
				channel.sendMessage(input);
				break;

			default:
				throw new EBPublicException(EBJ_INVALID_OPERATION,
						new String[][] { { "op", "" + operation } });
			}
		} finally {
			NMDC.pop();
		}
		return output;
	}

	/**
	 * Executes a specific command on the specific channel.
	 * <ul>
	 * <li>Request</li>
	 * <li>RequestReply</li>
	 * <li>GetRequest</li>
	 * <li>GetReply</li>
	 * <li>SendReply</li>
	 * <li>ReceiveMessage</li>
	 * <li>SendMessage</li>
	 * <li>Request-GetReply</li>
	 * <li>SendMessage-ReceiveMessage</li>
	 * </ul>
	 */
	private EBData executeCall(String methodCall, EBData input)
			throws EBPublicException {
		EBData output = null;
		NMDC.push();
		ebjInvocationContext.setOperation("CALL");
		try {
			// Names match case-insensitively. One-way operations return cleanAndOk output. The
			// combined names run two operations on the same input and return the second one's
			// result.
			if (methodCall.equalsIgnoreCase(REQUEST)) {
				this.request(input);
				output = cleanAndOk(input);
			} else if (methodCall.equalsIgnoreCase(REQUEST_REPLY)) {
				output = this.requestReply(input);
			} else if (methodCall.equalsIgnoreCase(GET_REQUEST)) {
				output = this.getRequest(input);
			} else if (methodCall.equalsIgnoreCase(GET_REPLY)) {
				output = this.getReply(input);
			} else if (methodCall.equalsIgnoreCase(SEND_REPLY)) {
				this.sendReply(input);
				output = cleanAndOk(input);
			} else if (methodCall.equalsIgnoreCase(RECEIVE_MESSAGE)) {
				output = this.receiveMessage(input);
			} else if (methodCall.equalsIgnoreCase(SEND_MESSAGE)) {
				this.sendMessage(input);
				output = cleanAndOk(input);
			} else if (methodCall.equalsIgnoreCase(REQUEST_GETREPLY)) {
				this.request(input);
				output = this.getReply(input);
			} else if (methodCall.equalsIgnoreCase(SEND_MESSAGE_RECEIVE_MESSAGE)) {
				this.sendMessage(input);
				output = this.receiveMessage(input);
			} else {
				// Unknown names end here. A null methodCall fails earlier with
				// NullPointerException from equalsIgnoreCase.
				EBPublicException exc = new EBPublicException(
						EBJ_INVALID_OPERATION, new String[][] {
								{ "className", classname },
								{ "method",
										"executeCall(String methodCall, EBData input)" },
								{ "cause", "This operation (" + methodCall
										+ ") isn't valid." } });
				log.logExc(exc);
				throw exc;
			}
		} finally {
			NMDC.pop();
		}
		return output;
	}

	/**
	 * Cleans the output data
	 * @return a clean data
	 */
	private EBData cleanAndOk(EBData ebIn) {
		// Gives call() an EBData to return for one-way operations. If setData fails, the data is
		// left as it was, but the return code is still set.
		EBData ebOut = new EBData(ebIn);
		// Set data field to zero lenght and the return code to 1, if
		// the call is success.
		try {
			ebOut.setData("".getBytes());
		} catch (EBException exc) {
		}
		ebOut.setApplicationRetCode(1);
		return ebOut;
	}

	/**
	 * Check a call invocation.
	 */
	private void checkInvocation(boolean confirmCall) throws EBPublicException {
		// Between call() and confirmCall() every operation checked with confirmCall=false is
		// refused. Outside that window confirmCall itself is refused.
		if (this.isCallInvoked && !confirmCall) {
			EBPublicException exc = new EBPublicException(
					EBJ_INVALID_OPERATION, new String[][] {
							{ "className", classname },
							{ "method", "checkInvocation(boolean confirmCall)" },
							{
									"cause",
									"This operation is not valid, a confirmCall is expected." } });
			log.logExc(exc);
			throw exc;
		}
		if (!this.isCallInvoked && confirmCall) {
			EBPublicException exc = new EBPublicException(
					EBJ_INVALID_OPERATION, new String[][] {
							{ "className", classname },
							{ "method", "checkInvocation(boolean confirmCall)" },
							{ "cause",
									"The confirmCall operation is not expected." } });
			log.logExc(exc);
			throw exc;
		}
	}

	/**
	 * Begins each comma-separated id in order, trimmed, and records it. If one begin fails, the
	 * ids before it stay begun and listed. A repeated id is begun again and its entry replaced,
	 * keeping its first position in the map.
	 */
	private void beginTransactions(String listTransaction)
			throws EBJTransactionException, EBPublicException {
		long startTime = System.currentTimeMillis();
		if (listTransaction == null || listTransaction.equals("")) {
			EBPublicException exc = new EBPublicException(
					EBJ_INVALID_INPUT_DATA, new String[][] {
							{ "className", classname },
							{ "method", "beginTransactions(String listTransaction)" },
							{ "cause", "The transaction list isn't valid." } });
			log.logExc(exc);
			throw exc;
		}
		StringTokenizer tokens = new StringTokenizer(listTransaction, ",");
		while (tokens.hasMoreTokens()) {
			String idTransaction = tokens.nextToken().trim();
			logger.debug("idTransaction <" + idTransaction + ">");
			EBJTransaction ebjTx = (EBJTransaction) ebjManager.getTransactionHandler().getEBJObject(idTransaction);
			ebjTx.begin();
			transactionsList.put(idTransaction, ebjTx);
		}
		log.endAnAPITx(listTransaction, startTime);
	}

	/**
	 * Same as above, with the timeout set right after each begin.
	 */
	private void beginTransactions(String listTransaction, int second)
			throws EBJTransactionException, EBPublicException {
		long startTime = System.currentTimeMillis();
		if (listTransaction == null || listTransaction.equals("")) {
			EBPublicException exc = new EBPublicException(
					EBJ_INVALID_INPUT_DATA, new String[][] {
							{ "className", classname },
							{ "method",
									"beginTransactions(String listTransaction, int second)" },
							{ "cause", "The transaction list isn't valid." } });
			log.logExc(exc);
			throw exc;
		}
		StringTokenizer tokens = new StringTokenizer(listTransaction, ",");
		while (tokens.hasMoreTokens()) {
			String idTransaction = tokens.nextToken().trim();
			logger.debug("idTransaction <" + idTransaction + ">");
			EBJTransaction ebjTx = (EBJTransaction) ebjManager.getTransactionHandler().getEBJObject(idTransaction);
			ebjTx.begin();
			ebjTx.setTransactionTimeout(second);
			transactionsList.put(idTransaction, ebjTx);
		}
		log.endAnAPITx(listTransaction, startTime);
	}

	/**
	 * Each id must have been begun through this instance. An unlisted id throws, leaving the ids
	 * before it already committed and removed. A null list throws NullPointerException from
	 * StringTokenizer.
	 */
	private void commitTransactions(String listTransaction)
			throws EBJTransactionException {
		long startTime = System.currentTimeMillis();
		StringTokenizer tokens = new StringTokenizer(listTransaction, ",");
		while (tokens.hasMoreTokens()) {
			String idTransaction = tokens.nextToken().trim();
			logger.debug("commit <" + idTransaction + ">");
			EBJTransaction ebjTx = (EBJTransaction) transactionsList.get(idTransaction);
			if (ebjTx == null) {
				throw new EBJTransactionException("EBJ_ERROR_TRANSACTION_INVOCATION", new String[][] {
						{ "className", "EBJ" },
						{ "method","commitTransactions(String listTransaction)" },
						{
								"cause",
								"The transaction (" + idTransaction
										+ ") isn't active." } });
			}
			ebjTx.commit();
			transactionsList.remove(idTransaction);
		}
		log.endAnAPITx(listTransaction, startTime);
	}

	/**
	 * Same rules as commitTransactions. Ids before a failing one are already rolled back and
	 * removed.
	 */
	private void rollBackTransactions(String listTransaction)
			throws EBJTransactionException {
		long startTime = System.currentTimeMillis();
		StringTokenizer tokens = new StringTokenizer(listTransaction, ",");
		while (tokens.hasMoreTokens()) {
			String idTransaction = tokens.nextToken().trim();
			logger.debug("RollBack transaction (" + idTransaction + ")");
			EBJTransaction ebjTx = (EBJTransaction) transactionsList.get(idTransaction);
			if (ebjTx == null) {
				throw new EBJTransactionException("EBJ_ERROR_TRANSACTION_INVOCATION",new String[][] {
						{ "className", "EBJ" },
						{ "method","rollBackTransactions(String listTransaction)" },
						{
								"cause",
								"The request transaction (" + idTransaction
										+ ") isn't active." } });
			}
			ebjTx.rollback();
			transactionsList.remove(idTransaction);
		}
		log.endAnAPITx(listTransaction, startTime);
		return;
	}

	private void localBegin(String listTransaction) throws EBPublicException {
		log.setOperation("begin");
		log.beginAnAPITx(listTransaction);
		try {
			beginTransactions(listTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	private void localCommit(String listTransaction) throws EBPublicException {
		log.setOperation("commit");
		log.beginAnAPITx(listTransaction);
		try {
			commitTransactions(listTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	private void localRollback(String listTransaction) throws EBPublicException {
		log.setOperation("rollback");
		try {
			rollBackTransactions(listTransaction);
		} catch (EBJTransactionException exc) {
			throwEBPublicException(EBJ_TRANSACTION_ERROR, exc);
		}
	}

	/**
	 * The set is cleared only when every channel acknowledged. If one throws, all channels stay
	 * recorded, including those already acknowledged.
	 */
	private void localAcknowledgeAll() throws EBPublicException {
		long startTime = System.currentTimeMillis();
		try {
			Iterator it1 = this.needsAcknowledgement.iterator();
			NMDC.push();
			log.setOperation("acknowledgeAll");
			log.begin();
			try {
				while (it1.hasNext()) {
					EBJChannel channel = (EBJChannel) it1.next();
					channel.acknowledgeAll();
				}
				log.end(startTime);
			} finally {
				NMDC.pop();
			}
			this.needsAcknowledgement.clear();
		} catch(EBJChannelException exc){
            throwEBPublicException(EBJ_CHANNEL_ERROR, exc);

        }catch (RuntimeException exc){
			throwEBPublicException(EBJ_UNESPECTED_ERROR, exc);
		}
	}

	/**
	 * Asks the channel about this data directly. The answer does not depend on the
	 * needsAcknowledgement set.
	 */
	private boolean localNeedsAcknowledge(EBData data)
			throws EBPublicException {
		boolean needsAck = false;
		NMDC.push();
		try {
			EBJService service = ebjManager.getEBJService(data);
			EBJChannel channel = service.getChannel();
			needsAck = channel.needsAcknowledge(data);
		} catch(RuntimeException exc){
            throwEBPublicException(EBJ_UNESPECTED_ERROR, exc);

        }catch (EBJChannelException exc){
            throwEBPublicException(EBJ_CHANNEL_ERROR, exc);

        }catch (EBJException exc) {
            throwEBPublicException(EBJ_MANAGEMENT_ERROR, exc);

        }finally{
            NMDC.pop();
        }
		return needsAck;
	}

	/**
	 * Always throws. ebData and its TID must be non-null, since both are dereferenced while the
	 * parameters are built.
	 */
	private void throwEBPublicException(String excID, EBData ebData,Exception exc, long startTime) throws EBPublicException {
		EBPublicException exc2 = new EBPublicException(excID, new String[][] {
				{ "service", ebData.getService() },{ "system", ebData.getSystem()},
				{ "tid", ebData.getTID().toString() }, { "cause", exc.getMessage() } });
		log.logExc(exc2, startTime);
		throw exc2;
	}

	/**
	 * Logs the original exception with its stack trace, then the public one, and always throws.
	 */
	private void throwEBPublicException(String excID,Exception exc) throws EBPublicException {
		logger.error(exc.getMessage(),exc);
		EBPublicException exc2 = new EBPublicException(excID,new String[][] {{ "cause", exc.getMessage() } });
		log.logExc(exc2);
		throw exc2;
	}

}
