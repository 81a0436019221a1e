package it.reply.sytel.exist.core;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.connector.channels.existbuscore.EBJExistBUSCoreChannel;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.internal.InvocationContext;
import it.reply.sytel.exist.internal.condition.EBCondition;
import it.reply.sytel.exist.internal.data.ChangeEBData;
import it.reply.sytel.exist.internal.data.validation.ValidatorContext;
import it.reply.sytel.exist.internal.data.validation.ValidatorManager;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.EBFormatLog;
import it.reply.sytel.exist.statistics.StatisticsRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The place where a bus service runs. Each call is checked against the services of the bus
 * configuration file (an EBJClientConfiguration, see ExistBUS.xml), validated IN, changed by the
 * service's IN ChangeEBData steps, carried to the service's channel by an EBJ on that same file,
 * changed by the OUT steps and validated OUT; each call's statistics go to StatisticsRecorder
 * (StatisticsConfig.xml). The file is the system property
 * "existbus.config", ExistBUS.xml by default. An instance is not thread safe: use one per thread
 * (see ExistBUSPool).
 */
public class ExistBUS {

	private static Logger logger = EAILogger.getLogger(ExistBUS.class);

	public static final String CONFIG_PROPERTY = "existbus.config";
	public static final String DEFAULT_CONFIG_FILE = "ExistBUS.xml";
	public static final String DEFAULT_SUBSYSTEM = "EXISTBUS";

	public static final String EXISTBUS_INIT_ERROR = "EXISTBUS_INIT_ERROR";
	public static final String EXISTBUS_NOT_INITIALIZED = "EXISTBUS_NOT_INITIALIZED";
	public static final String EXISTBUS_SERVICE_NOT_FOUND = "EXISTBUS_SERVICE_NOT_FOUND";
	public static final String EXISTBUS_VALIDATION_ERROR = "EXISTBUS_VALIDATION_ERROR";
	public static final String EXISTBUS_CHANGE_ERROR = "EXISTBUS_CHANGE_ERROR";

	/** Names of the request and of the reply in the environment map given to steps and conditions. */
	public static final String ENV_REQUEST = "request";
	public static final String ENV_REPLY = "reply";

	private final String subSystem;
	private EBJ ebj = null;
	/** service id -> Step[] of direction IN and OUT, as {in, out}. */
	private Map services = null;

	/** A step of a service: a ChangeEBData, run when its optional condition holds. */
	private static final class Step {
		ChangeEBData change;
		EBCondition condition;
	}

	public ExistBUS() {
		this(DEFAULT_SUBSYSTEM);
	}

	/**
	 * @param subSystem the sub system the calls run in (InvocationContext, validation rules)
	 */
	public ExistBUS(String subSystem) {
		this.subSystem = subSystem;
	}

	/**
	 * Reads the bus configuration and opens its EBJ. Calling it again on an initialised bus
	 * does nothing.
	 */
	public synchronized void init() throws EBPublicException {
		if (ebj != null)
			return;
		String file = System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG_FILE);
		logger.debug("BEGIN init, configuration '" + file + "'");
		Map loaded = new HashMap();
		try {
			Configuration conf = new Configuration(file, "/EBJClientConfiguration");
			Configuration[] channels = conf.getSubConfigurations("Channels/*");
			for (int i = 0; i < channels.length; i++) {
				// A channel back to the bus would call this bus again, without end.
				if (EBJExistBUSCoreChannel.class.getName().equals(channels[i].get("@class", "")))
					throw new IllegalStateException("channel '" + channels[i].get("@id-channel", "")
							+ "' routes back to the ExistBUS");
			}
			Configuration[] srvs = conf.getSubConfigurations("Services/Service");
			for (int i = 0; i < srvs.length; i++) {
				Object id = srvs[i].get("@id-service");
				Step[] in = steps(srvs[i], ValidatorContext.DIRECTION_IN);
				Step[] out;
				try {
					out = steps(srvs[i], ValidatorContext.DIRECTION_OUT);
				} catch (Exception exc) {
					release(in);
					throw exc;
				}
				loaded.put(id, new Step[][] {in, out});
			}
		} catch (Exception exc) {
			cleanUp(loaded);
			logger.error("ExistBUS initialization error", exc);
			throw new EBPublicException(EXISTBUS_INIT_ERROR, new String[][] {
					{"file", file}, {"cause", "" + exc.getMessage()}});
		}
		try {
			ebj = new EBJ(file);
		} catch (EBPublicException exc) {
			cleanUp(loaded);
			throw exc;
		}
		services = loaded;
		logger.debug("END init");
	}

	private static Step[] steps(Configuration service, String direction) throws Exception {
		Configuration[] nodes = service.getSubConfigurations("ChangeEBData[@direction='" + direction + "']");
		Step[] steps = new Step[nodes.length];
		try {
			for (int i = 0; i < nodes.length; i++) {
				Step step = new Step();
				step.change = (ChangeEBData) Class.forName(nodes[i].get("@class")).newInstance();
				step.change.init(nodes[i]);
				steps[i] = step;
				if (nodes[i].exists("Condition")) {
					Configuration condConf = nodes[i].getSubConfiguration("Condition");
					EBCondition condition = (EBCondition) Class.forName(condConf.get("@class")).newInstance();
					condition.init(condConf);
					step.condition = condition;
				}
			}
		} catch (Exception exc) {
			release(steps);
			throw exc;
		}
		return steps;
	}

	/** Releases the initialised steps of the array; empty entries are skipped. */
	private static void release(Step[] steps) {
		for (int i = 0; i < steps.length; i++)
			if (steps[i] != null) {
				steps[i].change.cleanUp();
				if (steps[i].condition != null)
					steps[i].condition.cleanUp();
			}
	}

	private static void cleanUp(Map services) {
		for (Object o : services.values()) {
			Step[][] dirs = (Step[][]) o;
			for (int d = 0; d < dirs.length; d++)
				release(dirs[d]);
		}
	}

	/**
	 * Closes the EBJ and the steps. Harmless when not initialised.
	 */
	public synchronized void destroy() {
		if (ebj != null) {
			ebj.destroy();
			ebj = null;
		}
		if (services != null) {
			cleanUp(services);
			services = null;
		}
	}

	public void request(EBData input) throws EBPublicException {
		invoke(EBJ.REQUEST, input);
	}

	public EBData requestReply(EBData input) throws EBPublicException {
		return invoke(EBJ.REQUEST_REPLY, input);
	}

	public void sendReply(EBData input) throws EBPublicException {
		invoke(EBJ.SEND_REPLY, input);
	}

	public EBData getRequest(EBData input) throws EBPublicException {
		return invoke(EBJ.GET_REQUEST, input);
	}

	public EBData getReply(EBData input) throws EBPublicException {
		return invoke(EBJ.GET_REPLY, input);
	}

	/**
	 * Runs one operation of a service. Returns the reply, or null for the one-way operations.
	 */
	private EBData invoke(String operation, EBData input) throws EBPublicException {
		if (input == null)
			throw new EBPublicException(EBJ.EBJ_INVALID_INPUT_DATA, new String[][] {
					{"operation", operation}, {"cause", "input EBData is null"}});
		long begin = System.currentTimeMillis();
		EBDataMDC.put(input);
		if (logger.isInfoEnabled())
			logger.info(EBFormatLog.formatBEGINOperation(input));
		InvocationContext context = new InvocationContext();
		context.setSubSystem(subSystem);
		context.setContext(operation, input);
		context.push();
		try {
			if (ebj == null)
				throw publicException(EXISTBUS_NOT_INITIALIZED, operation, input, "init() not called");
			Step[][] steps = (Step[][]) services.get(input.getService());
			if (steps == null)
				throw publicException(EXISTBUS_SERVICE_NOT_FOUND, operation, input, "service not configured");

			HashMap environment = new HashMap();
			environment.put(ENV_REQUEST, input);
			validate(operation, input, ValidatorContext.DIRECTION_IN);
			EBData data = change(operation, steps[0], ENV_REQUEST, environment);

			EBData output = null;
			if (EBJ.REQUEST.equals(operation))
				ebj.request(data);
			else if (EBJ.SEND_REPLY.equals(operation))
				ebj.sendReply(data);
			else if (EBJ.GET_REQUEST.equals(operation))
				output = ebj.getRequest(data);
			else if (EBJ.GET_REPLY.equals(operation))
				output = ebj.getReply(data);
			else
				output = ebj.requestReply(data);

			if (output != null) {
				environment.put(ENV_REPLY, output);
				output = change(operation, steps[1], ENV_REPLY, environment);
				validate(operation, output, ValidatorContext.DIRECTION_OUT);
			}
			if (logger.isInfoEnabled())
				logger.info(EBFormatLog.formatENDOperation(output, System.currentTimeMillis() - begin));
			StatisticsRecorder.instance().record(input, subSystem, operation, begin, null);
			return output;
		} catch (EBPublicException exc) {
			logger.error(EBFormatLog.formatENDOperation(exc, System.currentTimeMillis() - begin));
			StatisticsRecorder.instance().record(input, subSystem, operation, begin, exc);
			throw exc;
		} finally {
			context.pop();
		}
	}

	private void validate(String operation, EBData data, String direction) throws EBPublicException {
		boolean valid;
		try {
			valid = ValidatorManager.validate(data, ValidatorContext.createInstance(direction));
		} catch (EBException exc) {
			logger.error("Validation " + direction + " error", exc);
			throw publicException(EXISTBUS_VALIDATION_ERROR, operation, data, exc.getMessage());
		}
		if (!valid)
			throw publicException(EXISTBUS_VALIDATION_ERROR, operation, data, "validation " + direction + " refused the message");
	}

	/**
	 * Runs the steps on environment[name] in order; each result replaces it for the next step.
	 */
	private EBData change(String operation, Step[] steps, String name, HashMap environment) throws EBPublicException {
		EBData data = (EBData) environment.get(name);
		for (int i = 0; i < steps.length; i++) {
			try {
				if (steps[i].condition == null || steps[i].condition.check(name, environment)) {
					data = steps[i].change.execute(data, environment);
					environment.put(name, data);
				}
			} catch (EBException exc) {
				logger.error("ChangeEBData step " + i + " failed", exc);
				throw publicException(EXISTBUS_CHANGE_ERROR, operation, data, exc.getMessage());
			}
		}
		return data;
	}

	private static EBPublicException publicException(String id, String operation, EBData data, String cause) {
		return new EBPublicException(id, new String[][] {
				{"service", data.getService()}, {"system", data.getSystem()},
				{"operation", operation}, {"cause", cause}});
	}
}
